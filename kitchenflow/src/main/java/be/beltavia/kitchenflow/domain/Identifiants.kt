package be.beltavia.kitchenflow.domain

import java.text.Normalizer
import java.util.UUID

/**
 * Generation des identifiants (`<prefixe>-<uuid>`).
 *
 * L'UUID est un parametre, aleatoire par defaut, ce qui permet des
 * identifiants reproductibles quand il est fourni. Le prefixe derive du nom
 * rend les identifiants lisibles.
 */
object Identifiants {
    /** Longueur max du prefixe de nom (avant trim d'un tiret final eventuel). */
    const val LONGUEUR_PREFIXE: Int = 24

    /**
     * Genere `<prefixe>-<uuid>` depuis un nom.
     * Retombe sur un UUID seul si le nom a un prefixe vide apres
     * normalisation.
     */
    fun generer(nom: String, uuid: String = UUID.randomUUID().toString()): String {
        // Names made only of punctuation or non-Latin script leave an empty prefixe, so the uuid
        // stands alone.
        val prefixe = prefixe(nom)
        return if (prefixe.isEmpty()) uuid else "$prefixe-$uuid"
    }

    /** Prefixe d'identifiant derive d'un nom : ASCII en minuscules, separateurs en tirets. */
    fun prefixe(nom: String): String = nom
        .lowercase()
        .replace("œ", "oe")
        .replace("æ", "ae")
        .replace("ß", "ss")
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(MARQUES_DIACRITIQUES, "")
        .replace(NON_ALPHANUMERIQUE, "-")
        .trim('-')
        .take(LONGUEUR_PREFIXE)
        .trim('-')

    /**
     * NFD splits accented letters into base plus Mn marks, so "Crème Brûlée!" yields
     * "creme-brulee".
     */
    private val MARQUES_DIACRITIQUES = Regex("\\p{Mn}+")
    /**
     * Each run of other characters becomes one dash; lowercase runs first, so capitals never reach
     * it.
     */
    private val NON_ALPHANUMERIQUE = Regex("[^a-z0-9]+")
}
