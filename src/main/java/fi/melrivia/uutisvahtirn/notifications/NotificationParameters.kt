/*
 * Data that article and emergency notifications are built from; an article may lack a lead or an
 * image url.
 */
package fi.melrivia.uutisvahtirn.notifications

data class ArticleParameters(
  val articleId: String,
  val title: String,
  val lead: String?,
  val category: String,
  val imageUrl: String?
)

data class EmergencyParameters(
  val id: String,
  val title: String,
  val body: String,
  val subtitle: String
)
