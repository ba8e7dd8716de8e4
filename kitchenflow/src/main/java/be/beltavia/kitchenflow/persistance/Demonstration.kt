/*
 * Builds a fixed demonstration data set in code: two Plat values, each an ordered list of Etape
 * entries, and one Menu that groups both. Every step duration goes through the private min helper,
 * so all durations are whole minutes; summed as listed, the quiche steps come to 98 minutes
 * (10+15+8+8+12+3+2+5+30+5) and the salad steps to 10. Steps refer to each other only by string
 * id, as the precooking step does with "quiche-four" in attendFinDe, so renaming an id means
 * updating those references by hand. Nothing here reads the clock, a file or other storage, so the
 * content is the same on every run.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition

import java.time.Duration
import java.time.Instant

/**
 * Jeu de démonstration : une quiche lorraine et une salade verte, réunies dans
 * un seul menu.
 */
object Demonstration {

    /** Quiche lorraine : fond de tarte précuit à blanc, lardons, appareil à la crème. */
    val quiche = Plat(
        id = "quiche",
        nom = "Quiche lorraine",
        description = "Tarte salée lorraine : pâte brisée précuite, lardons et " +
            "appareil à la crème. Pour 4 à 6 personnes.",
        etapes = listOf(
            Etape(
                id = "quiche-pate",
                nom = "Préparer la pâte",
                duree = min(10),
                instructions = "200 g de farine, 100 g de beurre, 1 œuf, une pincée de sel. " +
                    "Sabler du bout des doigts, fraiser une ou deux fois, bouler. " +
                    "Étaler, foncer le moule, piquer le fond à la fourchette, réserver au frais.",
                tache = true,
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-four",
                nom = "Préchauffer le four",
                duree = min(15),
                instructions = "Thermostat 7 (210 °C), grille à mi-hauteur. Le four doit être " +
                    "chaud quand la pâte est prête.",
                parallele = true,
            ),
            Etape(
                id = "quiche-lardons",
                nom = "Cuire les lardons",
                duree = min(8),
                instructions = "À sec dans une poêle bien chaude, jusqu'à ce qu'ils soient " +
                    "dorés. Égoutter sur du papier : ils doivent rendre leur gras.",
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-appareil",
                nom = "Préparer l'appareil",
                duree = min(8),
                instructions = "Battre 3 œufs avec 20 cl de crème épaisse et 20 cl de lait. " +
                    "Saler modérément (les lardons salent déjà), poivrer, une pointe de muscade.",
                tache = true,
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-precuire",
                nom = "Précuire la pâte à blanc",
                duree = min(12),
                instructions = "Enfourner le moule à 210 °C pour 12 min : le fond doit figer " +
                    "et juste blondir, sans colorer.",
                attendFinDe = listOf("quiche-four"),
                transitionSuivante = Transition.FlottantBorne(min(10)),
            ),
            Etape(
                id = "quiche-blanc",
                nom = "Badigeonner de blanc d'œuf",
                duree = min(3),
                instructions = "Sortir le moule. Au pinceau, couvrir le fond encore chaud de " +
                    "blanc d'œuf : en séchant, il l'étanche. Baisser le four à 180 °C " +
                    "(thermostat 6).",
                tache = true,
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-reenfourner",
                nom = "Réenfourner le fond",
                duree = min(2),
                instructions = "Remettre le moule 2 min, le temps que le blanc sèche et fasse barrière.",
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-garnir",
                nom = "Garnir la quiche",
                duree = min(5),
                instructions = "Répartir les lardons, verser l'appareil jusqu'au ras. Quelques " +
                    "noisettes de beurre sur le dessus, si l'on aime.",
                tache = true,
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-cuire",
                nom = "Cuire la quiche",
                duree = min(30),
                instructions = "À 180 °C, environ 30 min : la quiche est prête quand elle est " +
                    "gonflée et bien dorée, la lame d'un couteau ressort propre.",
                alarmeDebut = true,
                alarmeFin = true,
                transitionSuivante = Transition.Strict,
            ),
            Etape(
                id = "quiche-repos",
                nom = "Sortir et laisser reposer",
                duree = min(5),
                instructions = "Attendre 5 min avant de découper : l'appareil se raffermit en refroidissant.",
            ),
        ),
    )

    /** Salade verte assaisonnée au dernier moment. */
    val salade = Plat(
        id = "salade",
        nom = "Salade verte",
        description = "Salade verte assaisonnée au dernier moment. Pour 4 personnes.",
        etapes = listOf(
            Etape(
                id = "salade-laver",
                nom = "Laver la salade",
                duree = min(5),
                instructions = "Feuille à feuille sous l'eau froide, essorer délicatement.",
                tache = true,
                transitionSuivante = Transition.FlottantLibre,
            ),
            Etape(
                id = "salade-assaisonner",
                nom = "Assaisonner la salade",
                duree = min(5),
                instructions = "Vinaigrette à la moutarde, au dernier moment pour garder le croquant.",
                tache = true,
            ),
        ),
        transitionService = Transition.FlottantBorne(min(20)),
    )

    /**
     * This must stay below quiche and salade. Kotlin runs an object's property initializers in
     * source order, so if this line moved above them, the list would hold null references even
     * though the declared types are non-null. The list keeps the quiche first and the salad
     * second, and the menu below receives them in that order.
     */
    val plats: List<Plat> = listOf(quiche, salade)

    /**
     * This must stay below plats, for the same source-order reason. The Menu is given the plats
     * list itself, so it always contains both dishes. heureCible and dateCreation both receive the
     * same instant, parsed from a fixed ISO-8601 UTC string. That keeps the demo menu independent
     * of the current clock and identical on every run.
     */
    val menus: List<Menu> = listOf(
        Menu(
            id = "menu-demo",
            nom = "Quiche et salade",
            plats = plats,
            heureCible = Instant.parse("2026-10-30T08:00:00Z"),
            dateCreation = Instant.parse("2026-10-30T08:00:00Z"),
        ),
    )

    /** Durée de [valeur] minutes. */
    private fun min(valeur: Long): Duration = Duration.ofMinutes(valeur)
}
