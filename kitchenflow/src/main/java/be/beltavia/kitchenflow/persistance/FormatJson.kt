package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.margeMax
import be.beltavia.kitchenflow.domain.TypeContrainte

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException

/** Projette le contenu du domaine vers la structure de fichier porteuse de sa version. */
fun ContenuKitchenFlow.versFichier(version: Int): FichierJson =
    FichierJson(
        version = version,
        plats = plats.map(Plat::versJson),
        menus = menus.map(Menu::versJson),
    )

/** Projette un [Plat] vers sa representation JSON. */
fun Plat.versJson(): PlatJson =
    PlatJson(
        id = id,
        nom = nom,
        description = description,
        dateCreation = dateCreation?.toString(),
        dateModification = dateModification?.toString(),
        transitionService = transitionService.type,
        margeService = transitionService.margeMax?.toMillis(),
        offset = offset.toMillis(),
        etapes = etapes.map(Etape::versJson),
    )

/**
 * The tolerance is written in whole seconds and truncated, so 1500 ms is stored as 1. This matches
 * the seconds unit that versDomaine reads back.
 */
private fun Etape.versJson(): EtapeJson {
    val transition = transitionSuivante
    return EtapeJson(
        id = id,
        nom = nom,
        duree = duree.toMillis(),
        instructions = instructions,
        tache = tache,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        parallele = parallele,
        attendFinDe = attendFinDe,
        typeContrainte = transition?.type,
        margeMax = transition?.margeMax?.toMillis(),
        toleranceSecondes = tolerance?.seconds,
    )
}

/** Projette un [Menu] vers sa representation JSON, par reference a ses plats. */
fun Menu.versJson(): MenuJson =
    MenuJson(
        id = id,
        nom = nom,
        heureCible = heureCible?.toString(),
        etat = etat.name,
        dateCreation = dateCreation.toString(),
        dateModification = dateModification?.toString(),
        plats = plats.map(Plat::id),
        etapesReelles = etapesReelles
            .map { (etapeId, reel) ->
                EtapeReelleJson(etapeId, reel.debutReelle.toString(), reel.finReelle?.toString())
            }
            .sortedBy { it.etapeId },
        enMarche = enMarche,
        dureesAjustees = dureesAjustees
            .map { (etapeId, duree) -> DureeAjusteeJson(etapeId, duree.toMillis()) }
            .sortedBy { it.etapeId },
    )

/**
 * Construit le contenu du domaine depuis la structure de fichier.
 *
 * Leve [FormatFichierInvalideException] si des identifiants de plats, d'etapes du
 * catalogue ou de menus sont dupliques, ou si un plat ou un menu est invalide.
 */
fun FichierJson.versContenu(): ContenuKitchenFlow {
    val catalogue = plats.map(PlatJson::versDomaine)
    exigerSansDoublon(catalogue.map(Plat::id), "identifiants de plats dupliques")
    // Step ids must be unique across the whole catalogue, not just within one dish, because a menu
    // keys its actual times and adjusted durations by step id alone while holding several dishes.
    exigerSansDoublon(
        catalogue.flatMap { plat -> plat.etapes.map { etape -> etape.id } },
        "identifiants d'etapes dupliques dans le catalogue",
    )
    // This runs after the duplicate check, because associateBy would otherwise keep only the last
    // dish with a given id.
    val parId = catalogue.associateBy { it.id }
    val menusDomaine = menus.map { it.versDomaine(parId) }
    // Every menu is built before this check, so an invalid menu is reported before any duplicate
    // menu id.
    exigerSansDoublon(menusDomaine.map(Menu::id), "identifiants de menus dupliques")
    return ContenuKitchenFlow(catalogue, menusDomaine)
}

/**
 * Construit un [Plat] depuis sa representation JSON (unicite d'identifiant portee
 * par le niveau [versContenu]), validant sa chaine et sa transition de service.
 */
fun PlatJson.versDomaine(): Plat {
    // An empty list is rejected before the last step is looked up.
    if (etapes.isEmpty()) invalide("plat '$nom' : aucune etape")
    val plat = "plat '$nom'"
    // This is the last non-parallel step, which must close the chain. For [A, B, P] with P
    // parallel the index is 1, so B must not carry a transition. If every step is parallel the
    // index is -1 and no step is treated as last.
    val indexTerminale = etapes.indexOfLast { !it.parallele }
    val etapesDomaine =
        etapes.mapIndexed { rang, etape -> etape.versDomaine(rang == indexTerminale, plat) }

    val service = transition(transitionService, margeService, "$plat, transition de service")
    return Plat(
        id = id,
        nom = nom,
        description = description,
        etapes = etapesDomaine,
        transitionService = service,
        offset = Duration.ofMillis(offset),
        dateCreation = dateCreation?.let { instant(it, "$plat, date_creation") },
        dateModification = dateModification?.let { instant(it, "$plat, date_modification") },
    )
}

/**
 * Construit une [Etape] depuis sa representation JSON, en la situant dans son plat.
 * Une etape en parallele ne doit pas porter de transition sortante. Toutes les
 * autres etapes sauf la derniere de la chaine portent une transition sortante
 * obligatoire ; la derniere n'en porte pas.
 */
private fun EtapeJson.versDomaine(derniereDeLaChaine: Boolean, plat: String): Etape {
    val etape = "etape '$nom' ($plat)"
    val sortante = typeContrainte?.let { transition(it, margeMax, etape) }
    // A parallel step never carries an outgoing transition. A non-parallel step carries one
    // exactly when it is not the last of the chain.
    if (parallele && sortante != null) {
        invalide("$etape : une etape en parallele ne porte pas de transition sortante")
    }
    if (!parallele && derniereDeLaChaine && sortante != null) {
        invalide("$etape : la derniere etape ne porte pas de transition sortante")
    }
    if (!parallele && !derniereDeLaChaine && sortante == null) {
        invalide("$etape : transition sortante manquante (type_contrainte)")
    }
    val dureeEtape = Duration.ofMillis(duree)
    // La tolerance au retard est optionnelle, exprimee en secondes, et jamais negative.
    val toleranceEtape = toleranceSecondes?.let { secondes ->
        if (secondes < 0) invalide("$etape : tolerance au retard negative ($secondes s)")
        Duration.ofSeconds(secondes)
    }
    return Etape(
        id = id,
        nom = nom,
        duree = dureeEtape,
        instructions = instructions,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        transitionSuivante = sortante,
        parallele = parallele,
        attendFinDe = attendFinDe,
        tache = tache,
        tolerance = toleranceEtape,
    )
}

/**
 * Construit un [Menu] depuis sa representation JSON, en resolvant la reference a
 * ses plats dans [catalogue], et valide ses etapes reelles et durees ajustees.
 */
fun MenuJson.versDomaine(catalogue: Map<String, Plat>): Menu {
    val menu = "menu '$nom'"
    // These checks come before the associate calls below, which would otherwise keep only the last
    // entry for a repeated step id.
    exigerSansDoublon(etapesReelles.map { it.etapeId }, "$menu, etapes reelles en double")
    exigerSansDoublon(dureesAjustees.map { it.etapeId }, "$menu, durees ajustees en double")
    val platsDomaine = plats.map { platId ->
        catalogue[platId] ?: invalide("$menu : plat '$platId' introuvable dans le catalogue")
    }
    val heureCibleInstant = heureCible?.let { instant(it, "$menu, heure_cible") }
    val menuEtat = EtatMenu.depuisNom(etat)
    val dateCreationInstant = instant(dateCreation, "$menu, date_creation")
    val dateModificationInstant = dateModification?.let { instant(it, "$menu, date_modification") }
    val etapesReellesMap = etapesReelles.associate { reel ->
        reel.etapeId to EtapeReelle(
            debutReelle = instant(reel.debutReelle, "$menu, debut_reelle de '${reel.etapeId}'"),
            finReelle = reel.finReelle?.let { instant(it, "$menu, fin_reelle de '${reel.etapeId}'") },
        )
    }
    val dureesMap = dureesAjustees.associate { ajustee ->
        if (ajustee.duree <= 0) invalide("$menu : duree ajustee non positive pour '${ajustee.etapeId}'")
        ajustee.etapeId to Duration.ofMillis(ajustee.duree)
    }
    return Menu(
        id = id,
        nom = nom,
        plats = platsDomaine,
        heureCible = heureCibleInstant,
        etat = menuEtat,
        dateCreation = dateCreationInstant,
        dateModification = dateModificationInstant,
        etapesReelles = etapesReellesMap,
        enMarche = enMarche,
        dureesAjustees = dureesMap,
    )
}

/** Decode une transition nommee par [type] et, pour un flottant borne, une marge en ms. */
private fun transition(type: TypeContrainte, margeMs: Long?, contexte: String): Transition =
    when (type) {
        // sansMarge only throws or returns Unit, so let discards its result and yields the
        // singleton.
        TypeContrainte.STRICT -> sansMarge(type, margeMs, contexte).let { Transition.Strict }
        TypeContrainte.FLOTTANT_LIBRE ->
            sansMarge(type, margeMs, contexte).let { Transition.FlottantLibre }
        // The margin is required only for this type, and the other two types refuse any margin.
        TypeContrainte.FLOTTANT_BORNE ->
            margeMs?.let { Transition.FlottantBorne(Duration.ofMillis(it)) }
                ?: invalide("$contexte : marge absente pour une transition FLOTTANT_BORNE")
    }

/** Refuse une marge inattendue sur une transition qui n'en admet pas. */
private fun sansMarge(type: TypeContrainte, margeMs: Long?, contexte: String) {
    if (margeMs != null) {
        invalide("$contexte : marge inattendue ($margeMs ms) pour une transition $type")
    }
}

/** Decode un instant ISO en [Instant], nommant le champ fautif. */
fun instant(texte: String, contexte: String): Instant =
    try {
        // This reads the ISO-8601 form that Instant.toString writes, so the values from versJson
        // round-trip. Only a parse failure is wrapped, and the original exception is kept as the
        // cause.
        Instant.parse(texte)
    } catch (e: DateTimeParseException) {
        invalide("$contexte : instant illisible '$texte' ($e)", e)
    }

/** Refuse une liste d'identifiants contenant des doublons (les doublons sont nommes). */
private fun exigerSansDoublon(valeurs: List<String>, message: String) {
    // Each value that occurs more than once is listed once. For example, ["a", "b", "a", "a"]
    // yields [a].
    val doublons = valeurs.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
    if (doublons.isNotEmpty()) {
        invalide("$message : $doublons")
    }
}

/**
 * Returning Nothing lets this call sit after ?: or in an if branch used as an expression.
 */
private fun invalide(message: String, cause: Throwable? = null): Nothing =
    throw FormatFichierInvalideException(message, cause)
