package be.beltavia.kitchenflow.domain

import java.time.Duration

/**
 * Une etape d'une recette.
 *
 * @property duree duree prevue, strictement positive.
 * @property attendFinDe identifiants des etapes dont la fin est attendue,
 *   non vides et sans doublon.
 * @property tache vrai pour une tache preparatoire.
 * @property tolerance retard tolere, ou null si non renseigne.
 *   Positive ou nulle quand renseignee.
 */
data class Etape(
    val id: String,
    val nom: String,
    val duree: Duration,
    val instructions: String? = null,
    val alarmeDebut: Boolean = false,
    val alarmeFin: Boolean = false,
    val transitionSuivante: Transition? = null,
    val parallele: Boolean = false,
    val attendFinDe: List<String> = emptyList(),
    val tache: Boolean = false,
    val tolerance: Duration? = null,
) {
    /**
     * Any broken rule throws IllegalArgumentException, so no Etape exists outside these rules.
     */
    init {
        require(id.isNotBlank()) { "identifiant d'etape vide" }
        require(nom.isNotBlank()) { "nom d'etape vide" }
        // estPositive rejects both zero and negative durations.
        require(duree.estPositive) { "duree doit etre strictement positive" }
        require(attendFinDe.none(String::isBlank)) { "rendez-vous vers une etape sans identifiant" }
        // The set is smaller than the list only when an identifier repeats.
        require(attendFinDe.toSet().size == attendFinDe.size) { "rendez-vous en double sur une meme etape" }
        // A null tolerance passes, and zero is accepted; only negative values fail.
        require(tolerance == null || !tolerance.isNegative) { "tolerance au retard negative" }
    }
}
