/*
 * An offer to link another device: the link to show as a QR code, the words both screens show,
 * and when it runs out. The first three fields are the offering core's own material.
 */
package im.moria.app.core

data class LinkOffer(
    val ingredients: String,
    val card: String,
    val challenge: String,
    val url: String,
    val sas: List<String>,
    val expiresAt: Long,
)
