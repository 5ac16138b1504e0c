/*
 * Derives the emoji the current user has sent and a summary label from aggregated reaction counts,
 * and filters the picker's emoji catalog by a typed query.
 */
package im.moria.app.feature.chat

import im.moria.app.protocol.ReactionCount

const val MAX_FACES = 3

/** Emoji among an aggregated reaction list that [me] has sent. */
fun List<ReactionCount>.sentBy(me: String?): Set<String> =
    if (me == null) emptySet() else filter { me in it.senders }.map { it.emoji }.toSet()

/** Summary label for a reactions row: "Reactions: 2 👍, 1 ❤️". */
fun reactionsLabel(reactions: List<ReactionCount>): String =
    "Reactions: " + reactions.joinToString(", ") { "${it.senders.size} ${it.emoji}" }

/** Search the emoji catalog for [query]: match a literal emoji or keywords (prefix match). Blank query
 *  returns everything. Every query word must be a prefix of one of the emoji's space-separated words. */
fun searchEmoji(query: String): List<PickerEmoji> {
    val all = EMOJI_GROUPS.flatMap { it.emoji }
    val q = query.trim().lowercase()
    if (q.isEmpty()) return all
    // Trimming first means splitting on whitespace runs yields no empty terms: "  thumbs  up "
    // gives ["thumbs", "up"].
    val terms = q.split(Regex("\\s+"))
    // Terms are checked independently, so two terms may match the same word: "th thu" matches
    // "thumbs up".
    return all.filter { e -> e.emoji == q || terms.all { t -> e.words.split(' ').any { w -> w.startsWith(t) } } }
}
