package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import java.time.Duration

/**
 * Jeu de données fixe de plats.
 *
 * Les étapes sont créées via la fonction privée [etape] qui prend en
 * paramètre seulement les valeurs spécifiques à l'étape ; les autres
 * reprennent leurs valeurs par défaut.
 */
object JeuDeDonnees {

    /**
     * attendFinDe refers to steps by their string id: renaming "quiche-four" means updating the
     * list in "quiche-pate-seule" too.
     */
    val quiche = Plat(
        id = "quiche",
        nom = "Quiche",
        description = "Pâte précuite puis garnie — le préchauffage tourne en parallèle.",
        etapes = listOf(
            etape("quiche-pate",      "Préparer la pâte",            10, Transition.Strict, tache = true),
            etape("quiche-four",      "Préchauffer le four",         15, null, parallele = true),
            etape("quiche-pate-seule","Enfourner la pâte seule",      5,  Transition.FlottantBorne(min(10)),
                attendFinDe = listOf("quiche-four"),                   tache = true),
            etape("quiche-garnir",    "Garnir avec l'appareil",       5,  Transition.Strict,                                          tache = true),
            etape("quiche-cuire",     "Enfourner la quiche complète", 30, Transition.Strict,  alarmeDebut = true, alarmeFin = true),
            etape("quiche-repos",     "Sortir et laisser reposer",     5,  null),
        ),
    )

    /**
     * The service transition bounds the slack at 20 minutes, matching the description.
     */
    val salade = Plat(
        id = "salade",
        nom = "Salade",
        description = "Plat froid : peut céder jusqu'à 20 min si le cuisinier est pris.",
        etapes = listOf(
            etape("salade-laver",        "Laver la salade",        5, Transition.FlottantLibre,           tache = true),
            etape("salade-assaisonner",  "Assaisonner la salade",   5, null,                               tache = true),
        ),
        transitionService = Transition.FlottantBorne(min(20)),
    )

    /**
     * Must stay below quiche and salade: object properties initialise in declaration order, so
     * declaring this list first would fill it with nulls.
     */
    val plats: List<Plat> = listOf(quiche, salade)

    private fun min(minutes: Long): Duration = Duration.ofMinutes(minutes)

    /**
     * Durations are whole minutes, so 15 becomes Duration.ofMinutes(15). The tache flag is stored
     * as Etape.tache.
     */
    private fun etape(
        id: String,
        nom: String,
        minutes: Long,
        transition: Transition?,
        alarmeDebut: Boolean = false,
        alarmeFin: Boolean = false,
        parallele: Boolean = false,
        attendFinDe: List<String> = emptyList(),
        tache: Boolean = false,
    ): Etape = Etape(
        id = id,
        nom = nom,
        duree = min(minutes),
        transitionSuivante = transition,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        parallele = parallele,
        attendFinDe = attendFinDe,
        tache = tache,
    )
}
