package fi.melrivia.uutisvahtirn

import android.app.Activity

/**
 * The screen that every notification's intent opens; the intent's data says where to navigate.
 */
class MainActivity : Activity()
