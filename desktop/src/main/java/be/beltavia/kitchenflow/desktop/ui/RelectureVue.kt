package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.GeometrieGantt
import be.beltavia.kitchenflow.desktop.abscisseDe
import be.beltavia.kitchenflow.desktop.graduationsDe
import be.beltavia.kitchenflow.desktop.hhmm
import be.beltavia.kitchenflow.desktop.hhmmss
import be.beltavia.kitchenflow.persistance.Creneau
import be.beltavia.kitchenflow.persistance.Deroulement
import be.beltavia.kitchenflow.persistance.Releve
import be.beltavia.kitchenflow.persistance.ReleveEtape

import java.time.Instant

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ChoiceBox
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.Slider
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.shape.Line
import javafx.scene.shape.Rectangle
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.Window
import javafx.util.Duration

/**
 * Ouvre la relecture d'un *Déroulement* dans une fenêtre à part ; la vue est
 * arrêtée quand la fenêtre se ferme.
 */
fun ouvrirRelecture(deroulement: Deroulement, proprietaire: Window?) {
    val vue = RelectureVue(deroulement)
    val fenetre = Stage().apply {
        title = "Relecture d'un déroulement — ${deroulement.le.hhmm()}"
        // Fenêtre indépendante, non modale.
        initModality(Modality.NONE)
        // With no owner, the window stands alone.
        proprietaire?.let { initOwner(it) }
        scene = Scene(vue, RelectureVue.LARGEUR_FENETRE, RelectureVue.HAUTEUR_FENETRE).also { scene ->
            vue.javaClass.getResource("/kitchenflow.css")
                ?.let { css -> scene.stylesheets.add(css.toExternalForm()) }
        }
        // Runs on any close, including the window's close button, so the view is always stopped.
        setOnHidden { vue.arreter() }
    }
    fenetre.show()
}

/**
 * Relecture d'un déroulement : on feuillette les relevés et, pour chacun, le
 * diagramme de Gantt est redessiné sur l'axe de ce relevé. Une barre pleine est
 * la case prévue ; le trait d'avancement, en bas, montre le repère réel.
 */
class RelectureVue(private val deroulement: Deroulement) : BorderPane() {

    private val releves = deroulement.releves
    private var index = 0

    private val titre = Label()
    private val enTete = Label()
    private val compte = Label()
    private val detail = VBox(2.0)
    private val dessin = Pane()
    /**
     * With no readings the maximum stays 0 rather than -1, which would be below the minimum.
     */
    private val curseur = Slider(0.0, maxOf(0.0, (releves.size - 1).toDouble()), 0.0)
    private val lecture = Button("▶")
    private val vitesses = ChoiceBox<Int>().apply {
        items.setAll(1, 4, 16) // relevés affichés par seconde
        value = 1
    }
    private var minuteur: Timeline? = null

    init {
        padding = Insets(14.0)
        titre.text =
            "Relecture du déroulement du ${deroulement.le.hhmm()} — KitchenFlow ${deroulement.application}" +
                "   ·   tolérance au retard : ${toleranceEnVigueur()}" +
                "   ·   clôture auto : ${if (deroulement.parametres.terminerLesEtapesAmont) "oui" else "non"}"
        titre.style = "-fx-font-size: 16px; -fx-font-weight: bold;"
        enTete.style = "-fx-font-size: 14px; -fx-font-weight: bold;"
        compte.style = "-fx-font-size: 13px; -fx-font-weight: bold;"
        detail.style = "-fx-font-size: 12px;"
        dessin.style = "-fx-background-color: white;"

        val defilement = ScrollPane(dessin).apply {
            hbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            isFitToWidth = false
        }

        val pasArriere = Button("◀").apply { setOnAction { afficher(index - 1) } }
        val pasAvant = Button("▶").apply { setOnAction { afficher(index + 1) } }
        lecture.setOnAction { basculerLaLecture() }
        curseur.valueProperty().addListener { _, _, valeur -> afficher(valeur.toInt()) }
        vitesses.valueProperty().addListener { _, _, _ -> relancerLeMinuteur() }
        val commandes = HBox(8.0, pasArriere, lecture, pasAvant,
            Label("vitesse"), vitesses, ressort(), compte)
            .apply { alignment = Pos.CENTER_LEFT }
        HBox.setHgrow(curseur, Priority.ALWAYS)

        top = VBox(6.0, titre, enTete, curseur, commandes)
        center = defilement
        bottom = VBox(6.0, detail).apply { padding = Insets(8.0, 0.0, 0.0, 0.0) }

        // Redessiner quand la fenêtre change de largeur : la largeur du tracé en dépend.
        widthProperty().addListener { _, _, _ -> afficher(index) }
        // Opens on the latest reading. With none, afficher returns at once and the view stays
        // empty.
        afficher(releves.lastIndex)
    }

    /** La tolérance au retard par défaut, avec le nombre d'étapes qui ont la leur. */
    private fun toleranceEnVigueur(): String {
        // Counts, across all plats, the steps whose own tolerance is set.
        val propres = deroulement.plats.sumOf { plat -> plat.etapes.count { it.tolerance != null } }
        val defaut = "${deroulement.parametres.toleranceRetardDefaut.seconds} s"
        return when (propres) {
            0 -> defaut
            1 -> "$defaut (défaut) · 1 étape avec la sienne"
            else -> "$defaut (défaut) · $propres étapes avec la leur"
        }
    }

    private fun ressort(): Region = Region().apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        minWidth = 8.0
    }

    /** Arrête la lecture automatique, pour ne pas laisser le minuteur courir. */
    fun arreter() {
        // A null timer is what basculerLaLecture reads as "not playing", so it must be cleared,
        // not only stopped.
        minuteur?.stop()
        minuteur = null
    }

    /** Affiche le relevé de rang [rang] : entête, détail et dessin du Gantt. */
    private fun afficher(rang: Int) {
        // Needed before the clamp: with no readings lastIndex is -1, and coerceIn(0, -1) throws.
        if (releves.isEmpty()) return
        // Clamping makes the step buttons stay put at either end instead of failing.
        index = rang.coerceIn(0, releves.lastIndex)
        // Setting the slider fires its listener, which calls afficher again with the same rank;
        // this guard stops that second call from setting it once more. A dragged value such as 3.7
        // thus snaps to 3.0.
        if (curseur.value != index.toDouble()) curseur.value = index.toDouble()
        val releve = releves[index]
        compte.text = "${index + 1} / ${releves.size}   ·   ${releve.a.hhmmss()}"
        enTete.text = buildString {
            append(if (releve.enMarche) "En marche" else "À l'arrêt")
            append("   ·   service ${releve.service.hhmm()}")
            append("   ·   fin estimée ${releve.tFinEstimee.hhmm()}")
            append("   ·   axe ${releve.axe.debut.hhmm()} → ${releve.axe.fin.hhmm()}")
        }
        detail.children.setAll(releve.etapes.map { Label(ligneDeLEtape(it)) })
        redessiner(releve)
    }

    private fun basculerLaLecture() {
        if (minuteur != null) { arreter(); lecture.text = "▶"; return }
        relancerLeMinuteur()
    }

    private fun relancerLeMinuteur() {
        val vitesse = vitesses.value ?: 1
        // The running timer is stopped first, so a speed change replaces it instead of adding a
        // second one.
        arreter()
        if (releves.size < 2) return
        lecture.text = "❚❚"
        minuteur = Timeline(
            KeyFrame(Duration.seconds(1.0 / vitesse), {
                // Playback starts from the current reading. When it is already the last one, the
                // first tick only stops.
                if (index >= releves.lastIndex) { arreter(); lecture.text = "▶" }
                else afficher(index + 1)
            }),
        ).apply { cycleCount = Timeline.INDEFINITE; playFromStart() }
    }

    // --- Le dessin -----------------------------------------------------------------

    /** Une ligne du diagramme : l'étape elle-même, ou l'en-tête d'un plat ([etape] est alors nul). */
    private data class Rang(val etape: ReleveEtape?, val y: Double, val voie: Int, val libelle: String, val entete: Boolean)

    /** Redessine le diagramme pour [releve] sur l'axe de ce relevé. */
    private fun redessiner(releve: Releve) {
        val rangs = rangsDe(releve)
        /**
         * 28 + 210 + 30 = 268 px are taken off the width: a 1080 px window gives an 812 px plot.
         * The 120 px floor keeps something drawable when the window is narrow.
         */
        val largeurTrace = maxOf(GanttVue.LARGEUR_TRACE_MINIMALE, width - PADDING - MARGE_GAUCHE - MARGE_DEFILEMENT)
        val geometrie = GeometrieGantt(largeurTrace)
        val axe = releve.axe
        /**
         * Bottom of the last row plus one plat gap. With no rows the height is 8 px.
         */
        val hauteurTotale = (rangs.lastOrNull()?.let { it.y + HAUTEUR_LIGNE } ?: 0.0) + ECART_PLATS
        /**
         * The 210 px label column, the plot, and 12 px of slack. Because isFitToWidth is false,
         * the scroll pane scrolls when this exceeds its viewport.
         */
        dessin.prefWidth = MARGE_GAUCHE + largeurTrace + 12.0
        dessin.prefHeight = hauteurTotale

        val enfants = mutableListOf<Node>()

        // 1) Zébrage des voies impaires.
        rangs.filter { it.voie % 2 == 1 }.forEach { rang ->
            enfants += Rectangle(dessin.prefWidth, HAUTEUR_LIGNE).apply {
                x = 0.0; y = rang.y; fill = Color.web(GanttVue.COULEUR_BANDE)
            }
        }
        // 2) Graduations de l'axe : le temps vu par CE relevé.
        graduationsDe(axe.debut, axe.fin, geometrie).forEach { graduation ->
            enfants += Line(graduation.x, HAUTEUR_AXE, graduation.x, hauteurTotale).apply { stroke = Color.web(GanttVue.COULEUR_GRILLE) }
            enfants += Label(graduation.libelle).apply {
                layoutX = graduation.x + 3.0; layoutY = 2.0
                style = "-fx-font-size: 11px; -fx-text-fill: #555555;"
            }
        }
        // 3) Les étiquettes, puis pour chaque étape la case prévue et le repère réel.
        rangs.forEach { rang ->
            enfants += Label(rang.libelle).apply {
                layoutX = 16.0; layoutY = rang.y + 5.0
                style = if (rang.entete) "-fx-font-weight: bold;" else ""
            }
            val etape = rang.etape ?: return@forEach
            val x = abscisseDe(axe.debut, axe.fin, geometrie, etape.debutPrevu)
            val fin = abscisseDe(axe.debut, axe.fin, geometrie, etape.finPrevue)
            // La barre pleine : la case prévue, dorée pour une tâche, verte pour une étape.
            enfants += Rectangle(maxOf(fin - x, 1.0), BARRE_HAUTEUR).apply {
                this.x = x; y = rang.y + 5.0
                fill = Color.web(if (etape.tache) AMBRE_TACHE else VERT_NON_TACHE)
                stroke = Color.web(if (etape.tache) GanttVue.BORDURE_TACHE else GanttVue.BORDURE_NON_TACHE)
                arcWidth = 3.0; arcHeight = 3.0
            }
            // Le trait d'avancement, en bas de la case : le VÉCU, comparé au plan au-dessus.
            val debutReel = etape.repereDebut
            val finReelle = etape.repereFin
            // The real marker is drawn only when both ends are known. Otherwise the row shows the
            // planned slot alone.
            if (debutReel != null && finReelle != null) {
                val xr = abscisseDe(axe.debut, axe.fin, geometrie, debutReel)
                val fr = abscisseDe(axe.debut, axe.fin, geometrie, finReelle)
                enfants += Rectangle(maxOf(fr - xr, 1.0), REEL_HAUTEUR).apply {
                    // The bar covers y + 5 to y + 17. This trait covers y + 22 - 4 - 1 = y + 17 to
                    // y + 21, just under the bar and inside the 22 px row.
                    this.x = xr; y = rang.y + HAUTEUR_LIGNE - REEL_HAUTEUR - 1.0
                    fill = Color.web(if (etape.tache) GanttVue.REEL_TACHE else GanttVue.REEL_AUTRE)
                    arcWidth = 2.0; arcHeight = 2.0
                }
            }
        }
        // 4) Le repère du service, en pointillé, et l'instant du relevé, en trait bleu.
        if (dansLAxe(releve.service, axe)) {
            val x = abscisseDe(axe.debut, axe.fin, geometrie, releve.service)
            enfants += Line(x, HAUTEUR_AXE, x, hauteurTotale).apply { stroke = Color.web(GanttVue.COULEUR_SERVICE); strokeDashArray.setAll(6.0, 4.0) }
        }
        if (dansLAxe(releve.a, axe)) {
            val x = abscisseDe(axe.debut, axe.fin, geometrie, releve.a)
            enfants += Line(x, HAUTEUR_AXE, x, hauteurTotale).apply { stroke = Color.web(GanttVue.COULEUR_MAINTENANT); strokeWidth = 1.4 }
        }
        dessin.children.setAll(enfants)
    }

    /**
     * Both ends are inclusive: an instant equal to debut or fin counts as inside.
     */
    private fun dansLAxe(instant: Instant, axe: Creneau) =
        !instant.isBefore(axe.debut) && !instant.isAfter(axe.fin)

    /** Les rangs du relevé : par plat, une ligne d'en-tête puis une ligne par étape. */
    private fun rangsDe(releve: Releve): List<Rang> {
        val rangs = mutableListOf<Rang>()
        var y = HAUTEUR_AXE
        // groupBy keeps plats in order of first appearance and steps in their original order
        // within each plat.
        for ((platId, etapes) in releve.etapes.groupBy { it.platId }) {
            // Each group holds at least one step, so maxOf never meets an empty list.
            val finDuPlat = etapes.maxOf { it.finEffective }.hhmm()
            rangs += Rang(null, y, 0, "${nomDuPlat(platId)}   ·   fin $finDuPlat", entete = true)
            y += HAUTEUR_ENTETE
            etapes.forEachIndexed { voie, etape ->
                rangs += Rang(etape, y, voie, nomDeLEtape(etape), false)
                y += HAUTEUR_LIGNE
            }
            y += ECART_PLATS
        }
        return rangs
    }

    // --- Les libellés ----------------------------------------------------------------

    private fun nomDuPlat(platId: String) = deroulement.plats.firstOrNull { it.id == platId }?.nom ?: platId

    /** L'étape du catalogue du déroulement qui correspond à [etape], s'il y en a une. */
    private fun etapeDuCatalogue(etape: ReleveEtape) =
        deroulement.plats.firstOrNull { it.id == etape.platId }?.etapes?.firstOrNull { it.id == etape.etapeId }

    /** Le nom d'une étape, préfixé de « ‖ » quand elle est parallèle. */
    private fun nomDeLEtape(etape: ReleveEtape): String {
        val duCatalogue = etapeDuCatalogue(etape)
        // Falls back to the raw step id when the catalogue has no matching step.
        val nom = duCatalogue?.nom ?: etape.etapeId
        return if (duCatalogue?.parallele == true) "‖ $nom" else nom
    }

    /** Une ligne de détail lisible : la case prévue, le repère réel, l'état. */
    private fun ligneDeLEtape(e: ReleveEtape): String {
        val debutReel = e.repereDebut
        val finReelle = e.repereFin
        val repere = if (debutReel != null && finReelle != null)
            "repère ${debutReel.hhmm()} → ${finReelle.hhmm()}"
        else
            "repère —"
        // take(26) together with %-26s pads or cuts every name to exactly 26 characters, so the
        // following fields start at the same character position.
        return "%-26s barre %s → %s   %s   fin effective %s   %s".format(
            nomDeLEtape(e).take(26),
            e.debutPrevu.hhmm(), e.finPrevue.hhmm(),
            repere,
            e.finEffective.hhmm(), e.etat,
        )
    }

    companion object {
        const val PADDING = 28.0         // les marges intérieures, des deux côtés
        const val MARGE_GAUCHE = 210.0   // la colonne des étiquettes
        const val MARGE_DEFILEMENT = 30.0 // place laissée à la barre de défilement verticale
        const val HAUTEUR_AXE = 18.0     // la bande des graduations, en haut du graphique
        const val HAUTEUR_LIGNE = 22.0   // la hauteur d'une ligne d'étape
        const val HAUTEUR_ENTETE = 24.0  // la ligne « nom du plat + fin du plat »
        const val ECART_PLATS = 8.0      // espace entre deux plats
        const val BARRE_HAUTEUR = 12.0   // la hauteur de la case prévue
        const val REEL_HAUTEUR = 4.0     // le trait d'avancement réel, sous la case
        const val LARGEUR_FENETRE = 1080.0
        const val HAUTEUR_FENETRE = 760.0
    }
}
