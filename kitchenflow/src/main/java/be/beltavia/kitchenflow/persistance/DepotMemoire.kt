/*
 * Keeps dishes and menus as read-only lists, replaced on each successful write. Menus are read
 * back with dishes refreshed from the dish list. A menu needs its dishes saved first, and a dish
 * still in a menu can't be deleted.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Implémentation mémoire du contrat. [menus] reconstitue chaque [Menu] depuis
 * la table des plats, et [nombreEcritures] compte les écritures effectuées.
 */
class DepotMemoire(
    platsInitiaux: List<Plat> = emptyList(),
    menusInitiaux: List<Menu> = emptyList(),
) : DepotKitchenFlow {
    private var plats = platsInitiaux

    private var menus = menusInitiaux

    var nombreEcritures: Int = 0
        private set

    override fun plats() = plats

    /**
     * Each dish is swapped for the catalogue entry with the same id, so a dish edit shows in every
     * menu; first throws if one is absent.
     */
    override fun menus() = menus.map { menu -> menu.copy(plats = menu.plats.map { p -> plats.first { it.id == p.id } }) }

    override fun enregistrerPlat(plat: Plat) {
        plats = plats.avec(plat) { it.id }
        nombreEcritures++
    }

    override fun supprimerPlat(id: String) {
        val utilisateurs =
            menus
                .filter { menu -> menu.plats.any { it.id == id } }
                .map(Menu::nom)
        // Throwing here leaves the list and counter untouched.
        if (utilisateurs.isNotEmpty()) throw PlatUtiliseException(id, utilisateurs)
        plats = plats.filterNot { it.id == id }
        nombreEcritures++
    }

    override fun enregistrerMenu(menu: Menu) {
        val orphelins = menu.plats.filterNot { plat -> plats.any { it.id == plat.id } }.map(Plat::id)
        require(orphelins.isEmpty()) { "menu '${menu.nom}' : plat(s) hors catalogue : $orphelins" }
        menus = menus.avec(menu) { it.id }
        nombreEcritures++
    }

    override fun supprimerMenu(id: String) {
        // An unknown id still counts as one write.
        menus = menus.filterNot { it.id == id }
        nombreEcritures++
    }
}
