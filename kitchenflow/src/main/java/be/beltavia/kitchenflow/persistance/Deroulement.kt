package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Plat

import java.time.Instant
import java.time.ZoneId

/**
 * Un déroulement restauré depuis son fichier : paramètres, plats et lignes du journal.
 *
 * @property application nom de l'application à l'origine du fichier.
 * @property le horodatage du déroulement.
 * @property zone le fuseau horaire du déroulement.
 * @property parametres les paramètres embarqués.
 * @property plats les plats du menu.
 * @property lignes l'historique restauré dans l'ordre du fichier.
 * @property tronque `true` quand des lignes n'ont pas pu être restaurées.
 */
data class Deroulement(
    val application: String,
    val le: Instant,
    val zone: ZoneId,
    val parametres: Parametres,
    val plats: List<Plat>,
    val lignes: List<LigneDeroulement>,
    val tronque: Boolean = false,
) {
    /** Les relevés des lignes, lignes sans relevé écartées. */
    val releves: List<Releve> get() = lignes.mapNotNull { it.releve }
}

/** Les paramètres effectifs, embarqués dans la propriété `parametres`. */
internal fun Parametres.versParametresJson(): ParametresJson =
    ParametresJson(
        version = 1,
        toleranceRetardDefautSecondes = toleranceRetardDefaut.seconds,
        terminerLesEtapesAmont = terminerLesEtapesAmont,
        modeDebug = modeDebug,
    )

/** Une ligne du journal restaurée en [LigneDeroulement] ; `null` si son type est inconnu ou si son
 *  instant est absent ou illisible. */
internal fun LigneDeroulementJson.versLigne(
    plats: List<Plat>,
    source: String,
): LigneDeroulement? {
    // A missing or unreadable instant drops the line, whatever its type.
    val instant = a?.let { instant(it, source) } ?: return null
    // When dish ids repeat, associateBy keeps the last dish for that id, so the plats carried by
    // the line itself win over those of the header.
    val catalogue = (plats + this.plats.orEmpty().map { it.versDomaine() }).associateBy(Plat::id)
    return when (type) {
        "ouverture" -> LigneDeroulement(instant, TypeLigne.OUVERTURE, menu?.versDomaine(catalogue))
        "avis" -> {
            // A decodable dish selects AVIS_PLAT over AVIS_MENU. plat_id is kept as read even when
            // no dish is decoded.
            val plat = plat?.versDomaine()
            LigneDeroulement(
                a = instant,
                type = if (plat != null) TypeLigne.AVIS_PLAT else TypeLigne.AVIS_MENU,
                menu = menu?.versDomaine(catalogue),
                plat = plat,
                platId = platId,
            )
        }
        "releve" -> LigneDeroulement(instant, TypeLigne.RELEVE, releve = versReleve(instant, source))
        else -> null
    }
}

/**
 * Absent fields fall back to false, 0.0 or the line's own instant. A present but unreadable
 * instant is refused by [instant], as are the step dates.
 */
private fun LigneDeroulementJson.versReleve(
    defaut: Instant,
    source: String,
): Releve =
    Releve(
        a = defaut,
        enMarche = enMarche ?: false,
        service = service?.let { instant(it, source) } ?: defaut,
        tFinEstimee = tFinEstimee?.let { instant(it, source) } ?: defaut,
        axe = Creneau(
            axeDebut?.let { instant(it, source) } ?: defaut,
            axeFin?.let { instant(it, source) } ?: defaut,
        ),
        largeur = largeur ?: 0.0,
        etapes = etapes.orEmpty().map { etapeJson ->
            ReleveEtape(
                platId = etapeJson.platId,
                etapeId = etapeJson.etapeId,
                debutPrevu = instant(etapeJson.debutPrevu, source),
                finPrevue = instant(etapeJson.finPrevue, source),
                repereDebut = etapeJson.repereDebut?.let { instant(it, source) },
                repereFin = etapeJson.repereFin?.let { instant(it, source) },
                etat = etapeJson.etat,
                finEffective = instant(etapeJson.finEffective, source),
                tache = etapeJson.tache,
            )
        },
    )
