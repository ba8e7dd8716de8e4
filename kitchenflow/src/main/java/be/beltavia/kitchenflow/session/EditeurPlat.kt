package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition

/**
 * Brouillon mutable d'un plat, sans état Compose.
 *
 * Il permet d'éditer une recette, puis de récupérer un [Plat] immuable et validé pour
 * le domaine. Les invariants métier de [Plat] restent la source de vérité : les
 * appels fautifs sont ignorés, les erreurs globales sont remontées par [validation].
 */
class EditeurPlat(platExistant: Plat? = null) {
  var nom: String = platExistant?.nom ?: ""

  var description: String? = platExistant?.description

  /** Étapes éditées, dans leur ordre d'affichage et de chaînage. */
  var etapes: List<Etape> = emptyList()
    private set

  init {
    // An existing dish with no steps leaves the list empty, so transitionService falls back to
    // Strict.
    if (platExistant != null && platExistant.etapes.isNotEmpty()) {
      // L'éditeur travaille avec une chaîne explicite ; le stockage Plat garde la
      // transition finale dans [Plat.transitionService].
      val derniereDeLaChaine = platExistant.chaine.last().id
      val etapesCopiees =
          platExistant.etapes.map { etape ->
            if (etape.id == derniereDeLaChaine) {
              // The dish's service transition is copied onto the last chained step;
              // etapesPourLeDomaine moves it back out.
              etape.copy(transitionSuivante = platExistant.transitionService)
            } else {
              etape
            }
          }
      etapes = etapesCopiees.normaliser()
    }
  }

  /** Transition qui rejoindra le dernier bloc séquentiel de la future chaîne. */
  val transitionService: Transition
    get() = etapes.lastOrNull { !it.parallele }?.transitionSuivante ?: Transition.Strict

  fun ajouter(etape: Etape) {
    inserer(etapes.size, etape)
  }

  fun inserer(position: Int, etape: Etape) {
    // A position equal to the size appends. Any other out-of-range position is ignored without
    // error.
    if (position !in 0..etapes.size) return

    etapes = etapes.toMutableList().apply { add(position, etape) }.normaliser()
  }

  fun remplacer(index: Int, etape: Etape) {
    if (index !in etapes.indices) return
    etapes = etapes.toMutableList().apply { set(index, etape) }.normaliser()
  }

  fun retirer(index: Int) {
    if (index !in etapes.indices) return
    etapes = etapes.filterIndexed { i, _ -> i != index }.normaliser()
  }

  fun monter(index: Int) {
    deplacer(index, index - 1)
  }

  fun descendre(index: Int) {
    deplacer(index, index + 1)
  }

  private fun deplacer(de: Int, vers: Int) {
    // Both indices must exist, so monter(0) and descendre on the last step do nothing.
    if (de !in etapes.indices || vers !in etapes.indices) return

    // Example: [A, B, C] with de = 0 and vers = 1 gives [B, A, C].
    etapes = etapes.toMutableList().apply { add(vers, removeAt(de)) }.normaliser()
  }

  /** Étapes avec la transition de service stockée dans le plat, pas dans la dernière étape. */
  fun etapesPourLeDomaine(): List<Etape> {
    // The last non-parallel step carries the service transition. It is cleared here because Plat
    // stores that transition separately.
    val derniereDeLaChaine = etapes.lastOrNull { !it.parallele }?.id
    return etapes.map { etape ->
      if (etape.id == derniereDeLaChaine) etape.copy(transitionSuivante = null) else etape
    }
  }

  /**
   * Construit le plat final à partir de [original].
   *
   * L'identité et les propriétés non éditées de [original] sont conservées. Un
   * brouillon invalide lève une [IllegalArgumentException].
   */
  fun plat(original: Plat): Plat {
    // validation() runs again only to build the failure message.
    require(validation() == null) { "brouillon de plat invalide : ${validation()}" }
    return original.copy(
        nom = nom.trim(),
        description = description?.trim()?.takeUnless(String::isBlank),
        etapes = etapesPourLeDomaine(),
        transitionService = transitionService,
    )
  }

  /** Compare les propriétés éditables, sans être influencé par le nettoyage automatique. */
  fun aDesModifications(original: Plat?): Boolean {
    // For a new dish, a description alone does not count as a change.
    if (original == null) return nom.isNotBlank() || etapes.isNotEmpty()
    // Trimming and treating a blank description as null keep whitespace-only edits from counting.
    return nom.trim() != original.nom ||
        (description?.trim()?.takeUnless(String::isBlank)) != original.description ||
        etapesPourLeDomaine() != original.etapes ||
        transitionService != original.transitionService
  }

  /** Premier problème global, ou `null` si le brouillon peut être enregistré. */
  fun validation(): String? {
    if (nom.isBlank()) return "Le nom du plat est vide."
    if (etapes.isEmpty()) return "Un plat doit comporter au moins une étape."

    // The Plat constructor enforces the domain invariants. Its message becomes the reported
    // problem, with the first letter capitalised.
    return try {
      platProvisoire()
      null
    } catch (e: IllegalArgumentException) {
      e.message?.replaceFirstChar(Char::titlecase) ?: "Le plat est incohérent."
    }
  }

  /** Reconstruit un plat jetable pour réutiliser exactement les invariants du domaine. */
  private fun platProvisoire(): Plat =
      Plat(
          id = "brouillon",
          nom = nom.trim().ifBlank { "brouillon" },
          etapes = etapesPourLeDomaine(),
          transitionService = transitionService,
      )

  /**
   * Parallel steps keep a null transition. Sequential steps without one default to Strict.
   */
  private fun List<Etape>.normaliser(): List<Etape> = map { etape ->
    if (etape.parallele || etape.transitionSuivante != null) {
      etape
    } else {
      etape.copy(transitionSuivante = Transition.Strict)
    }
  }
}
