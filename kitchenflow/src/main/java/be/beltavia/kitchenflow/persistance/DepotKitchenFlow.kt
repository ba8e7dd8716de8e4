package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Identifiants
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import java.time.Duration
import java.time.Instant

/**
 * Contrat de stockage des plats et menus de KitchenFlow. Les opérations de
 * création, modification et duplication y sont définies une fois pour toutes
 * à partir des enregistrements de base.
 */
interface DepotKitchenFlow {
    /**
     * plat(id) scans this whole list on every call, and the first entry with a matching id wins.
     */
    fun plats(): List<Plat>

    /**
     * menu(id) searches this list, so it returns whatever form of the menu an implementation
     * builds here.
     */
    fun menus(): List<Menu>

    /** Crée ou met à jour le plat : le précédent de même [Plat.id] est remplacé. */
    fun enregistrerPlat(plat: Plat)

    /** Échoue ([PlatUtiliseException]) si un menu compose encore ce plat. */
    fun supprimerPlat(id: String)

    /**
     * dupliquerMenu passes original.plats unchanged, so the copy refers to the same plats as the
     * original.
     */
    fun enregistrerMenu(menu: Menu)

    fun supprimerMenu(id: String)

    /** Le plat d'identifiant [id], ou null s'il est absent. */
    fun plat(id: String): Plat? = plats().firstOrNull { it.id == id }

    /** Le menu d'identifiant [id], tel que rendu par [menus], ou null s'il est absent. */
    fun menu(id: String): Menu? = menus().firstOrNull { it.id == id }

    /**
     * Création : l'id est fabriqué par [Identifiants.generer] ; [maintenant]
     * sert de date de création et de modification.
     */
    fun creerPlat(
        nom: String,
        etapes: List<Etape>,
        maintenant: Instant,
        description: String? = null,
        transitionService: Transition = Transition.Strict,
        offset: Duration = Duration.ZERO,
    ): Plat {
        // Both dates take the same instant, so a new plat reads as never modified.
        val plat = Plat(
            id = Identifiants.generer(nom),
            nom = nom,
            description = description,
            etapes = etapes,
            transitionService = transitionService,
            offset = offset,
            dateCreation = maintenant,
            dateModification = maintenant,
        )
        // If a stored plat already has the generated id, enregistrerPlat replaces it rather than
        // adding a second one.
        enregistrerPlat(plat)
        // The returned instance is the one passed to enregistrerPlat.
        return plat
    }

    /** Enregistre [plat] avec `dateModification = maintenant`, et le retourne. */
    fun modifierPlat(
        plat: Plat,
        maintenant: Instant,
    ): Plat =
        plat.copy(dateModification = maintenant).also(::enregistrerPlat)

    /**
     * Duplique [original] via [Plat.dupliquer], sous [nouveauNom] s'il est
     * donné, puis enregistre la copie.
     */
    fun dupliquerPlat(
        original: Plat,
        maintenant: Instant,
        nouveauNom: String? = null,
    ): Plat =
        (nouveauNom?.let { original.dupliquer(maintenant, it) } ?: original.dupliquer(maintenant))
            .also(::enregistrerPlat)

    /** Enregistre [menu] avec `dateModification = maintenant`, et le retourne. */
    fun modifierMenu(
        menu: Menu,
        maintenant: Instant,
    ): Menu =
        menu.copy(dateModification = maintenant).also(::enregistrerMenu)

    /** Duplique [original] sous [nouveauNom], ou « nom (copie) » à défaut, puis l'enregistre. */
    fun dupliquerMenu(
        original: Menu,
        maintenant: Instant,
        nouveauNom: String? = null,
    ): Menu =
        Menu.nouveau(nouveauNom ?: "${original.nom} (copie)", original.plats, maintenant)
            .also(::enregistrerMenu)
}

/** Remplace l'élément de même [id], ou ajoute [element] en fin de liste. */
fun <T> List<T>.avec(
    element: T,
    id: (T) -> String,
): List<T> {
    // Only the first match is replaced, so [a, b] with b′ gives [a, b′].
    val index = indexOfFirst { id(it) == id(element) }
    return if (index < 0) this + element else mapIndexed { i, existant -> if (i == index) element else existant }
}
