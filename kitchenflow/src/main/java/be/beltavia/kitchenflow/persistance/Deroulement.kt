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
