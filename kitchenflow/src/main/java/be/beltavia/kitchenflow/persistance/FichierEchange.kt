package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import kotlinx.serialization.SerializationException

/**
 * Format **d'échange**. Ce fichier transporte une sélection d'objets du domaine
 * (plats + menus) et rien d'autre.
 *
 * Un menu est référencé par ses plats : le fichier ne serait pas autoporteur s'il
 * ne les contenait pas. On refuse donc l'export d'un menu dont un plat ne figure
 * pas dans la sélection, plutôt que d'écrire un fichier incohérent.
 */
fun texteEchange(plats: List<Plat>, menus: List<Menu>): String {
    // Duplicates by id keep their first occurrence, so each plat and menu is written once.
    val platsUniques = plats.distinctBy { it.id }
    val menusUniques = menus.distinctBy { it.id }

    // Ids of plats referenced by a menu but absent from the export; an id can repeat when several
    // menus share it.
    val manquants = menusUniques.flatMap { it.plats.map { p -> p.id } }
        .filterNot { id -> platsUniques.any { it.id == id } }
    require(manquants.isEmpty()) {
        "menu referencant un plat hors export : $manquants"
    }

    val fichier = FichierJson(
        version = 2,
        plats = platsUniques.map { it.versJson() },
        menus = menusUniques.map { menu ->
            MenuJson(
                id = menu.id,
                nom = menu.nom,
                dateCreation = menu.dateCreation.toString(),
                dateModification = menu.dateModification?.toString(),
                plats = menu.plats.map { it.id },
            )
        },
    )
    return DepotFichierJson.FORMAT.encodeToString(fichier)
}

/** Lecture inverse : valide, applique les migrations, reconstruit le contenu. */
fun lireEchange(texte: String): ContenuKitchenFlow {
    // Only parse errors are wrapped here; migration and reconstruction errors are handled below.
    val fichier = try {
        DepotFichierJson.FORMAT.decodeFromString<FichierJson>(texte)
    } catch (e: SerializationException) {
        throw FormatFichierInvalideException("fichier d'echange : JSON invalide (${e.message})", e)
    }
    // Rejected data also surfaces as FormatFichierInvalideException, so callers catch one type.
    return try {
        DepotFichierJson.migrer(fichier).versContenu()
    } catch (e: IllegalArgumentException) {
        throw FormatFichierInvalideException("fichier d'echange : donnees incoherentes (${e.message})", e)
    }
}
