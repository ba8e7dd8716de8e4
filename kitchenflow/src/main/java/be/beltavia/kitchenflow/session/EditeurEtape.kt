package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Identifiants
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.margeMax
import be.beltavia.kitchenflow.persistance.Parametres
import java.time.Duration

/**
 * Brouillon d'étape. Garde les saisies tant qu'elles sont incohérentes,
 * valide la totalité au `validation`, et fabrique l'`Etape` produite au `etape`.
 * L'identifiant existant est repris ; à défaut, il est généré à partir du nom lors du premier `etape`.
 */
class EditeurEtape(
    etape: Etape? = null,
    transitionApres: Transition? = null,
    val toleranceParDefaut: Duration = Parametres.TOLERANCE_RETARD_DEFAUT,
) {
    var nom: String = etape?.nom ?: ""
    /**
     * Leftover seconds are truncated, so a 90-second duration becomes 1 minute.
     */
    var minutes: Int = (etape?.duree ?: DUREE_PAR_DEFAUT).toMinutes().toInt()
    var instructions: String? = etape?.instructions
    var tache: Boolean = etape?.tache ?: true
    var alarmeDebut: Boolean = etape?.alarmeDebut ?: false
    var alarmeFin: Boolean = etape?.alarmeFin ?: false
    /**
     * A tolerance counts as custom only when the edited step had one. Otherwise the step is saved
     * with a null tolerance and the default is just prefilled.
     */
    var tolerancePersonnalisee: Boolean = etape?.tolerance != null
    var toleranceSecondes: Int = (etape?.tolerance ?: toleranceParDefaut).seconds.toInt()
    var type: TypeContrainte = transitionApres?.type ?: TypeContrainte.STRICT
    /**
     * Without a transition, or when it yields no maximum margin, the margin falls back to 10
     * minutes.
     */
    var margeMinutes: Int = transitionApres?.margeMax?.toMinutes()?.toInt() ?: MARGE_PAR_DEFAUT
    var parallele: Boolean = etape?.parallele ?: false
    var attendFinDe: List<String> = etape?.attendFinDe ?: emptyList()

    private var id: String? = etape?.id

    val idEdite: String? get() = id
    val duree: Duration get() = Duration.ofMinutes(minutes.toLong())

    /** Contrainte produite par les saisies. */
    fun transition(): Transition = when (type) {
        TypeContrainte.STRICT -> Transition.Strict
        TypeContrainte.FLOTTANT_LIBRE -> Transition.FlottantLibre
        TypeContrainte.FLOTTANT_BORNE -> Transition.FlottantBorne(Duration.ofMinutes(margeMinutes.toLong()))
    }

    /** Première erreur de validation, ou null si le brouillon est prêt à devenir une étape. */
    fun validation(): String? {
        if (nom.isBlank()) return "Le nom de l'étape est vide."
        if (duree.isZero || duree.isNegative) return "La durée doit être strictement positive."
        if (toleranceSecondes < 0) return "La tolérance au retard ne peut pas être négative."
        // The margin is checked only for non-parallel steps, because etape() drops the transition
        // of a parallel step.
        if (!parallele && type == TypeContrainte.FLOTTANT_BORNE && margeMinutes <= 0) {
            return "La marge doit être strictement positive."
        }
        return null
    }

    /** Étape produite par les saisies ; une étape parallèle n'a pas de transition après elle. */
    fun etape(): Etape {
        // This throws when the draft is invalid, so callers should check validation() first.
        validation()?.let { throw IllegalArgumentException("brouillon d'étape invalide : $it") }
        // The id is generated from the name only on the first call and then kept, so later calls
        // reuse it even if the name has changed since.
        val identifiant = id ?: Identifiants.generer(nom).also { id = it }
        return Etape(
            id = identifiant,
            nom = nom.trim(),
            duree = duree,
            instructions = instructions?.trim()?.takeIf(String::isNotBlank),
            alarmeDebut = alarmeDebut,
            alarmeFin = alarmeFin,
            transitionSuivante = transition().takeUnless { parallele },
            parallele = parallele,
            attendFinDe = attendFinDe,
            tache = tache,
            tolerance = if (tolerancePersonnalisee) Duration.ofSeconds(toleranceSecondes.toLong()) else null,
        )
    }

    private companion object {
        val DUREE_PAR_DEFAUT: Duration = Duration.ofMinutes(5)
        const val MARGE_PAR_DEFAUT = 10
    }
}
