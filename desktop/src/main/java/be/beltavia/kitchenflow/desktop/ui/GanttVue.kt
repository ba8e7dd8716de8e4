package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.BarreGantt
import be.beltavia.kitchenflow.desktop.DispositionGantt
import be.beltavia.kitchenflow.desktop.GenreLien
import be.beltavia.kitchenflow.desktop.GeometrieGantt
import be.beltavia.kitchenflow.desktop.dispositionGantt
import be.beltavia.kitchenflow.desktop.ficheDEtape
import be.beltavia.kitchenflow.desktop.hhmm
import be.beltavia.kitchenflow.desktop.hhmmss
import be.beltavia.kitchenflow.desktop.repereDuReel
import be.beltavia.kitchenflow.desktop.resumeDePreparation
import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.persistance.Creneau
import be.beltavia.kitchenflow.session.SessionCuisine

import java.time.Instant

import javafx.animation.KeyFrame
import javafx.animation.PauseTransition
import javafx.animation.Timeline
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.Tooltip
import javafx.scene.layout.BorderPane
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.CycleMethod
import javafx.scene.paint.LinearGradient
import javafx.scene.paint.Paint
import javafx.scene.paint.Stop
import javafx.scene.robot.Robot
import javafx.scene.shape.Line
import javafx.scene.shape.Polyline
import javafx.scene.shape.Rectangle
import javafx.scene.shape.Shape
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window
import javafx.stage.WindowEvent
import javafx.util.Duration

import kotlin.math.hypot
import kotlin.math.max

/**
 * Referme [fenetre] quand [principale] se ferme.
 */
internal fun fermerAvecLaPrincipale(principale: Window?, fenetre: FenetreGantt) {
    // addEventHandler adds to the main window's existing handlers instead of replacing them.
    principale?.addEventHandler(WindowEvent.WINDOW_HIDDEN) { fenetre.fermer() }
}

/**
 * La frise GANTT de la cuisine : une barre par étape de chaque plat, le long de l'axe des heures, le
 * réel qui avance en dessous.
 *
 * L'heure passe par une fonction injectée (`heureReelle`), par défaut `Instant.now()`.
 *
 * ### Décor et réel — deux calques
 *
 * Le **décor** (`fond`) porte les bandes, les graduations, les barres, les libellés, les liens et les
 * pictogrammes d'alarme ; il n'est redessiné que quand l'empreinte de la disposition change. Le
 * **réel** (`reel`) est repeint à chaque seconde, et seule l'abscisse de la verticale du maintenant
 * (`ligneMaintenant`) bouge.
 *
 * ### La fiche d'un rang
 *
 * Le survol d'un rang ouvre, après un court délai, une fiche (`infobulle`) décalée du pointeur ; elle
 * suit le pointeur quand il s'éloigne assez de son ancre, et une veille la cache dès que le pointeur
 * n'est plus ni sur le dessin ni sur la fiche.
 */
class GanttVue(
    private val session: SessionCuisine,
    private val heureReelle: () -> Instant = { Instant.now() },
    private val infobulle: Tooltip = Tooltip(),
) : BorderPane() {

    companion object {
        /**
         * Base geometry; its trace width is replaced on each draw by largeurDuTrace().
         */
        val GEOMETRIE = GeometrieGantt(largeurTrace = 0.0)

        const val LARGEUR_TRACE_MINIMALE = 120.0
        const val LARGEUR_TRACE_NOMINALE = 850.0
        const val MARGE_DEFILEMENT = 20.0
        const val BARRE_HAUTEUR = 12.0
        const val REEL_HAUTEUR = 4.0
        const val INSET_PICTOGRAMME = 2.0
        const val AVANCE_PICTOGRAMME = 15.0
        const val ECART = 1.0

        /** Délai avant l'ouverture de la fiche d'un rang, en millisecondes. */
        const val DELAI_INFOBULLE = 250.0

        /** Décalage du coin de la fiche par rapport au pointeur. */
        const val DECALAGE_FICHE = 16.0

        /** Distance que le pointeur doit parcourir avant que la fiche ne le suive. */
        const val ECART_SUIVI = 24.0

        /** Période de la veille qui cache la fiche quand le pointeur s'en va, en millisecondes. */
        const val VEILLE_FICHE = 250.0

        const val BORDURE_TACHE = "#D9A400"
        const val BORDURE_NON_TACHE = "#7CB342"

        /** Le réel d'une barre de tâche. */
        const val REEL_TACHE = "#E0A800"

        /** Le réel d'une barre qui n'est pas une tâche. */
        const val REEL_AUTRE = "#4CAF50"

        /**
         * The gradient is in pixels, not proportional: a 6 × 6 diagonal period, about 8.5 px long,
         * repeated. Each period is opaque only from 6 % to 30 %, about 2 px, so the bar underneath
         * shows between the stripes.
         */
        val HACHURES_TERMINEE: Paint = LinearGradient(
            /* startX = */ 0.0,
            /* startY = */ 0.0,
            /* endX = */ 6.0,
            /* endY = */ 6.0,
            /* proportional = */ false,
            /* cycle = */ CycleMethod.REPEAT,
            /* stops = */
            Stop(0.0, Color.TRANSPARENT),
            Stop(0.06, Color.web(REEL_TACHE)),
            Stop(0.30, Color.web(REEL_TACHE)),
            Stop(0.36, Color.TRANSPARENT),
            Stop(1.0, Color.TRANSPARENT),
        )

        const val COULEUR_CHAINE = "#90A4AE"
        const val COULEUR_RENDEZ_VOUS = "#1565C0"
        const val COULEUR_CUISINIER = "#8D6E63"
        const val LARGEUR_LIEN = 1.3

        const val COULEUR_MAINTENANT = "#1565C0"
        const val COULEUR_SERVICE = "#777777"
        const val COULEUR_GRILLE = "#EEEEEE"
        const val COULEUR_BANDE = "#F4F4F4"

        const val CLASSE_BANDE = "bande-gantt"
        const val CLASSE_BARRE = "barre-gantt"
        const val CLASSE_BARRE_TACHE = "barre-gantt-tache"
        const val CLASSE_BARRE_AUTRE = "barre-gantt-autre"
        const val CLASSE_BARRE_HACHUREE = "barre-gantt-hachuree"
        const val CLASSE_LIEN = "lien-gantt"
        const val CLASSE_LIEN_CHAINE = "lien-gantt-chaine"
        const val CLASSE_LIEN_RENDEZ_VOUS = "lien-gantt-rendez-vous"
        const val CLASSE_LIEN_CUISINIER = "lien-gantt-cuisinier"
        const val CLASSE_ETAPE = "libelle-etape-gantt"
        const val CLASSE_PLAT = "libelle-plat-gantt"
        const val CLASSE_GRILLE = "grille-gantt"
        const val CLASSE_GRADUATION = "graduation-gantt"
        const val CLASSE_MAINTENANT = "verticale-maintenant"
        const val CLASSE_SERVICE = "verticale-service"
        const val CLASSE_REEL = "reel-gantt"
        const val CLASSE_SURVOL = "survol-gantt"
        const val CLASSE_CALQUE = "calque-reel-gantt"

        private fun couleurDuLien(genre: GenreLien): String = when (genre) {
            GenreLien.CHAINE -> COULEUR_CHAINE
            GenreLien.RENDEZ_VOUS -> COULEUR_RENDEZ_VOUS
            GenreLien.CUISINIER -> COULEUR_CUISINIER
        }

        private fun classeDeLien(genre: GenreLien): String = when (genre) {
            GenreLien.CHAINE -> CLASSE_LIEN_CHAINE
            GenreLien.RENDEZ_VOUS -> CLASSE_LIEN_RENDEZ_VOUS
            GenreLien.CUISINIER -> CLASSE_LIEN_CUISINIER
        }
    }

    /** Le décor : ne se redessine qu'au changement d'empreinte. */
    private val fond = Pane()

    /** Le réel de chaque barre, repeint à chaque seconde. */
    private val reel = Pane().apply {
        // reel sits above fond in the StackPane, so without mouse transparency it would swallow
        // the events meant for the hover rectangles below.
        styleClass += CLASSE_CALQUE
        // Le réel d'une barre n'est pas un contrôle : le survol, c'est le décor.
        isMouseTransparent = true
    }
    private val zone = StackPane(fond, reel)

    private val defilement = ScrollPane(zone)

    private val titre = Label()
    private val resume = Label()
    private val horloge = Label()

    private val delaiFiche = PauseTransition(Duration.millis(DELAI_INFOBULLE))
    private var ancreX = 0.0
    private var ancreY = 0.0
    private val veilleFiche = Timeline(
        KeyFrame(Duration.millis(VEILLE_FICHE), EventHandler { surveillerLaFiche() }),
    ).apply { cycleCount = javafx.animation.Animation.INDEFINITE }

    private var derniereEmpreinte: List<Any?>? = null

    /** La verticale du maintenant, dont seule l'abscisse bouge. */
    private var ligneMaintenant: Line? = null

    private var disposition: DispositionGantt? = null

    // Every second the plan and disposition are recomputed in full; only the réel and the now line
    // are repainted unconditionally.
    private val minuteur = Timeline(
        KeyFrame(Duration.seconds(1.0), EventHandler {
            dessiner()
        }),
    ).apply { cycleCount = javafx.animation.Animation.INDEFINITE }

    init {
        padding = Insets(16.0)
        titre.style = "-fx-font-size: 18px; -fx-font-weight: bold;"
        resume.style = "-fx-font-size: 15px; -fx-font-weight: bold;"
        resume.styleClass += CLASSE_LIGNE_MODE
        horloge.style = "-fx-font-size: 22px; -fx-font-weight: bold;"

        // Le ressort coince l'horloge à droite, quelle que soit la largeur du titre.
        val ligneTitre = HBox(8.0, titre, ressort(8.0), horloge).apply {
            alignment = Pos.CENTER_LEFT
        }

        zone.style = "-fx-background-color: white;"
        defilement.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        defilement.vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
        // The zone's preferred width already fits the window minus MARGE_DEFILEMENT, which is why
        // the horizontal bar can stay off.
        defilement.isFitToWidth = false
        defilement.style = "-fx-faint-focus-color: transparent; -fx-focus-color: transparent;"

        top = VBox(6.0, ligneTitre, resume, legende())
        center = defilement

        // A one-hour show duration stops the Tooltip from hiding itself on its own timer; closing
        // is left to veilleFiche.
        infobulle.showDuration = Duration.hours(1.0)
        // The watch starts only once the fiche is shown, and cacherLaFiche stops it again.
        delaiFiche.onFinished = EventHandler {
            infobulle.show(zone, ancreX, ancreY)
            veilleFiche.playFromStart()
        }

        // A width change gives a new trace width, so the disposition is recomputed at once rather
        // than on the next tick.
        widthProperty().addListener { _, _, _ -> dessiner() }
        // Drawn once straight away so the first frame does not wait a second. At this point width
        // is 0, so largeurDuTrace falls back to LARGEUR_TRACE_MINIMALE.
        dessiner()

        minuteur.play()
    }

    // Robot is created lazily, on the first watch tick, which runs on the JavaFX application
    // thread where Robot must be built.
    private val robot by lazy { Robot() }

    private fun maintenant(): Instant = heureReelle()

    /**
     * Un ressort qui prend toute la place : il coince l'horloge à droite sans connaître la largeur du
     * titre.
     */
    private fun ressort(marge: Double): Region = Region().apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        minWidth = marge
    }

    // Without this the one-second timeline keeps calling dessiner indefinitely.
    fun arreter() {
        minuteur.stop()
        cacherLaFiche()
    }

    private fun dessiner() {
        val instant = maintenant()
        horloge.text = instant.hhmmss()
        titre.text = session.nomDuMenu
        // The bars come from the displayed plan while running and from the reference plan
        // otherwise, but the summary always uses the live plan's effective service.
        val plan = if (session.enMarche) session.planAffiche(instant) else session.planDeReference(instant)
        resume.text = resumeDePreparation(
            session.enMarche,
            session.heureCible,
            session.planVivant(instant).serviceEffectif,
            instant,
        )
        val disposition = dispositionGantt(plan, GEOMETRIE.copy(largeurTrace = largeurDuTrace()))
        this.disposition = disposition
        // Le décor ne se redessine que si l'empreinte de la disposition a changé.
        if (disposition.empreinte != derniereEmpreinte) {
            derniereEmpreinte = disposition.empreinte
            dessinerLeFond(disposition)
        }
        dessinerLeReel(disposition, instant)
        deplacerLaVerticaleDuMaintenant(disposition, instant)
    }

    // For example, width 1200, padding 16 on each side and margeGauche 200 give 1200 − 32 − 200 −
    // 20 = 948. A narrower window never goes below 120.
    private fun largeurDuTrace(): Double =
        // La largeur disponible moins le padding, la marge des libellés et la place de la barre de défilement.
        max(
            LARGEUR_TRACE_MINIMALE,
            width - padding.left - padding.right - GEOMETRIE.margeGauche - MARGE_DEFILEMENT,
        )

    /**
     * Le décor : bandes, graduations, liens, libellés, barres, pictogrammes d'alarme, zones de survol,
     * verticale du service et verticale du maintenant (cachée jusqu'à son placement).
     */
    private fun dessinerLeFond(disposition: DispositionGantt) {
        fond.children.clear()

        val geometrie = disposition.geometrie
        // The height is at least hauteurAxe, so grid lines never run upward; the zone adds 8 px
        // below the last row.
        val hauteur = max(disposition.hauteurTotale, geometrie.hauteurAxe)
        zone.prefWidth = geometrie.margeGauche + geometrie.largeurTrace
        zone.prefHeight = hauteur + 8.0

        if (disposition.blocs.isEmpty()) {
            fond.children += Label("Aucune étape à dessiner — ce menu n'a pas de plat cuisiné.").apply {
                layoutX = 8.0
                layoutY = geometrie.hauteurAxe + 8.0
            }
            // Pas de décor : pas de verticale du maintenant.
            ligneMaintenant = null
            // With ligneMaintenant null, deplacerLaVerticaleDuMaintenant returns at once.
            return
        }

        // Une bande de fond sous chaque barre de voie impaire.
        disposition.blocs.forEach { bloc ->
            bloc.barres
                .filter { it.voie % 2 == 1 }
                .forEach { barre ->
                    fond.children += Rectangle(
                        geometrie.margeGauche + geometrie.largeurTrace,
                        geometrie.hauteurLigne,
                    ).apply {
                        x = 0.0
                        y = barre.y
                        fill = Color.web(COULEUR_BANDE)
                        styleClass += CLASSE_BANDE
                    }
                }
        }

        // Graduations et grille.
        disposition.graduations.forEach { graduation ->
            fond.children += Line(graduation.x, geometrie.hauteurAxe, graduation.x, hauteur).apply {
                stroke = Color.web(COULEUR_GRILLE)
                styleClass += CLASSE_GRILLE
            }
            fond.children += Label(graduation.libelle).apply {
                layoutX = graduation.x + 3.0
                layoutY = 2.0
                styleClass += CLASSE_GRADUATION
            }
        }

        // LIENS.
        disposition.liens.forEach { lien ->
            fond.children += Polyline().apply {
                // Polyline expects a flat x, y, x, y… sequence.
                points += lien.points.flatMap { listOf(it.x, it.y) }
                fill = Color.TRANSPARENT
                habiller(this, lien.genre)
                styleClass += CLASSE_LIEN
                styleClass += classeDeLien(lien.genre)
            }
        }

        // BARRES ET TACHES.
        disposition.blocs.forEach { bloc ->
            fond.children += Label("${bloc.platNom}   ·   fin ${bloc.fin.hhmm()}").apply {
                layoutX = 8.0
                layoutY = bloc.y + 5.0
                style = "-fx-font-weight: bold;"
                styleClass += CLASSE_PLAT
            }
            bloc.barres.forEach { barre ->
                val tache = barre.instance.tache
                // LIBELLÉ D'ÉTAPE, dans la marge de gauche.
                fond.children += Label(libelleDEtape(barre.instance)).apply {
                    layoutX = 16.0
                    layoutY = barre.y + 4.0
                    // 16 px of left offset plus 8 px of gap keep the ellipsised label clear of the
                    // trace.
                    maxWidth = geometrie.margeGauche - 24.0
                    textOverrun = OverrunStyle.ELLIPSIS
                    styleClass += CLASSE_ETAPE
                }
                // BARRE — jaune si tâche, verte sinon, centrée dans la hauteur du rang.
                fond.children += Rectangle(barre.largeur, BARRE_HAUTEUR).apply {
                    x = barre.x
                    // For example, a row height of 22 centres the 12 px bar at offset 5.
                    y = barre.y + (geometrie.hauteurLigne - BARRE_HAUTEUR) / 2
                    fill = Color.web(if (tache) AMBRE_TACHE else VERT_NON_TACHE)
                    stroke = Color.web(if (tache) BORDURE_TACHE else BORDURE_NON_TACHE)
                    arcWidth = 3.0
                    arcHeight = 3.0
                    styleClass += CLASSE_BARRE
                    styleClass += if (tache) CLASSE_BARRE_TACHE else CLASSE_BARRE_AUTRE
                }
                // Tâche terminée : hachures par-dessus la barre.
                if (barre.instance.tache && barre.instance.terminee) {
                    // This is drawn after the base bar so it covers it; with no stroke set, the
                    // base bar's border stays visible.
                    fond.children += Rectangle(barre.largeur, BARRE_HAUTEUR).apply {
                        x = barre.x
                        y = barre.y + (geometrie.hauteurLigne - BARRE_HAUTEUR) / 2
                        fill = HACHURES_TERMINEE
                        arcWidth = 3.0
                        arcHeight = 3.0
                        styleClass += CLASSE_BARRE_HACHUREE
                    }
                }
                // ALARMES.
                fond.children.addAll(pictogrammesDe(barre, geometrie))
                // SURVOL — aire invisible sur toute la largeur du rang.
                fond.children += Rectangle(geometrie.margeGauche + geometrie.largeurTrace, geometrie.hauteurLigne).apply {
                    x = 0.0
                    y = barre.y
                    fill = Color.TRANSPARENT
                    styleClass += CLASSE_SURVOL
                    // Only enter and move are handled; hiding on exit is left to veilleFiche,
                    // which also keeps the fiche open while the pointer is over the fiche itself.
                    setOnMouseEntered { evt -> survolerUnRang(barre.instance, evt) }
                    setOnMouseMoved { evt -> suivreLePointeur(evt) }
                }
            }
        }

        // La verticale de SERVICE, à l'heure cible, en tirets.
        if (disposition.contient(session.heureCible)) {
            val x = disposition.abscisse(session.heureCible)
            fond.children += Line(x, geometrie.hauteurAxe, x, hauteur).apply {
                stroke = Color.web(COULEUR_SERVICE)
                strokeDashArray += 6.0
                strokeDashArray += 4.0
                styleClass += CLASSE_SERVICE
                isMouseTransparent = true
            }
        }

        // La verticale du maintenant : invisible tant qu'elle n'est pas placée dans l'axe.
        ligneMaintenant = Line(0.0, geometrie.hauteurAxe, 0.0, hauteur).apply {
            stroke = Color.web(COULEUR_MAINTENANT)
            strokeWidth = 1.4
            isVisible = false
            styleClass += CLASSE_MAINTENANT
            isMouseTransparent = true
        }
        fond.children.add(ligneMaintenant)
    }

    /**
     * Les pictogrammes d'alarme d'une barre : celui du début à gauche, celui de la fin à droite, jamais
     * à gauche de celui du début.
     */
    private fun pictogrammesDe(barre: BarreGantt, geometrie: GeometrieGantt): List<Label> {
        val gauche = barre.x + INSET_PICTOGRAMME
        val droite = barre.x + barre.largeur - INSET_PICTOGRAMME
        val pictogrammes = mutableListOf<Label>()
        if (barre.instance.alarmeDebut) {
            pictogrammes += pictogramme(barre, geometrie, debut = true, gauche)
        }
        if (barre.instance.alarmeFin) {
            val plancher = if (barre.instance.alarmeDebut) {
                gauche + AVANCE_PICTOGRAMME + ECART
            } else {
                gauche
            }
            // Two alarms on a bar with x = 100 and width 40: gauche = 102, droite = 138, plancher
            // = 118, so the end pictogram goes at max(123, 118) = 123. On a 20 px bar it stays at
            // 118, past the bar's right edge, rather than covering the start pictogram.
            val pictoX = max(droite - AVANCE_PICTOGRAMME, plancher)
            pictogrammes += pictogramme(barre, geometrie, debut = false, pictoX)
        }
        return pictogrammes
    }

    private fun pictogramme(barre: BarreGantt, geometrie: GeometrieGantt, debut: Boolean, x: Double): Label =
        pictogrammeDAlarme(debut).apply {
            layoutX = x
            layoutY = barre.y
            prefHeight = geometrie.hauteurLigne
            isMouseTransparent = true
        }

    /**
     * Le calque du réel : un trait bas sous chaque barre, repeint à chaque seconde. Vide hors session.
     */
    private fun dessinerLeReel(disposition: DispositionGantt, instant: Instant) {
        reel.children.clear()
        // When not running, the calque stays empty.
        if (!session.enMarche) return

        // Le réel est borné à l'axe.
        val axe = Creneau(disposition.debut, disposition.fin)
        disposition.blocs.forEach { bloc ->
            bloc.barres.forEach { barre ->
                val creneau = repereDuReel(barre.instance, instant, axe) ?: return@forEach
                val gauche = disposition.abscisse(creneau.debut)
                reel.children += Rectangle(disposition.abscisse(creneau.fin) - gauche, REEL_HAUTEUR).apply {
                    x = gauche
                    // The réel sits ECART above the row's bottom: with a row height of 22, y = row
                    // y + 17.
                    y = barre.y + disposition.geometrie.hauteurLigne - REEL_HAUTEUR - ECART
                    fill = Color.web(if (barre.instance.tache) REEL_TACHE else REEL_AUTRE)
                    arcWidth = 2.0
                    arcHeight = 2.0
                    styleClass += CLASSE_REEL
                    isMouseTransparent = true
                }
            }
        }
    }

    /** Place la verticale du maintenant, ou la cache si l'heure est hors de l'axe. */
    private fun deplacerLaVerticaleDuMaintenant(disposition: DispositionGantt, instant: Instant) {
        val ligne = ligneMaintenant ?: return
        // Outside the axis the line is hidden but kept, ready to reappear on a later tick.
        val ici = instant.takeIf { disposition.contient(it) }
        ligne.isVisible = ici != null
        if (ici != null) {
            val x = disposition.abscisse(ici)
            ligne.startX = x
            ligne.endX = x
        }
    }

    private fun legende() = FlowPane(
        6.0,
        4.0,
        echantillon(AMBRE_TACHE, BORDURE_TACHE),
        Label("tâche"),
        echantillon(VERT_NON_TACHE, BORDURE_NON_TACHE),
        Label("avance seule"),
        Separator(Orientation.VERTICAL),
        traitDeLegende(GenreLien.CHAINE),
        Label("chaîne"),
        traitDeLegende(GenreLien.RENDEZ_VOUS),
        Label("attend la fin de"),
        traitDeLegende(GenreLien.CUISINIER),
        Label("cuisinier"),
        Separator(Orientation.VERTICAL),
        verticaleDeLegende(COULEUR_MAINTENANT, pointille = false),
        Label("maintenant"),
        verticaleDeLegende(COULEUR_SERVICE, pointille = true),
        Label("service"),
    ).apply {
        alignment = Pos.CENTER_LEFT
        style = "-fx-font-size: 11px; -fx-text-fill: #555555;"
    }

    private fun echantillon(teinte: String, bordure: String) = Rectangle(14.0, 10.0).apply {
        fill = Color.web(teinte)
        stroke = Color.web(bordure)
        arcWidth = 3.0
        arcHeight = 3.0
    }

    private fun traitDeLegende(genre: GenreLien) = Line(0.0, 0.0, 24.0, 0.0).apply {
        habiller(this, genre)
    }

    private fun verticaleDeLegende(couleur: String, pointille: Boolean) = Line(0.0, 0.0, 0.0, 12.0).apply {
        stroke = Color.web(couleur)
        if (pointille) {
            strokeDashArray += 4.0
            strokeDashArray += 3.0
        }
    }

    /**
     * La façon dont un lien se dessine — plein, tireté, pointillé — selon son genre.
     */
    private fun habiller(forme: Shape, genre: GenreLien) {
        forme.stroke = Color.web(couleurDuLien(genre))
        forme.strokeWidth = LARGEUR_LIEN
        when (genre) {
            GenreLien.CHAINE -> Unit
            GenreLien.RENDEZ_VOUS -> {
                forme.strokeDashArray += 5.0
                forme.strokeDashArray += 4.0
            }
            GenreLien.CUISINIER -> {
                forme.strokeDashArray += 2.0
                forme.strokeDashArray += 3.0
            }
        }
    }

    /** Le nom de l'étape, précédé de « ‖ » si elle se fait en parallèle. */
    private fun libelleDEtape(instance: InstanceEtape): String =
        (if (instance.parallele) "‖ " else "") + instance.etapeNom

    // --- La fiche d'un rang ---------------------------------------------------------------------

    private fun survolerUnRang(instance: InstanceEtape, evt: javafx.scene.input.MouseEvent) {
        // The text is refreshed even when the fiche is already open, so moving to another row
        // swaps its content without reopening it.
        infobulle.text = ficheDEtape(instance)
        if (infobulle.isShowing) {
            // Fiche déjà ouverte : on met seulement son texte à jour.
            delaiFiche.stop()
            return
        }
        // The anchor is offset DECALAGE_FICHE down and right so the fiche does not open under the
        // pointer.
        ancreX = evt.screenX + DECALAGE_FICHE
        ancreY = evt.screenY + DECALAGE_FICHE
        delaiFiche.playFromStart()
    }

    private fun suivreLePointeur(evt: javafx.scene.input.MouseEvent) {
        val x = evt.screenX + DECALAGE_FICHE
        val y = evt.screenY + DECALAGE_FICHE
        // The fiche follows only once the pointer has moved ECART_SUIVI from the anchor. For
        // example, 15 px right and 20 px down gives hypot = 25 ≥ 24, so it follows; smaller jitter
        // leaves it in place.
        if (hypot(x - ancreX, y - ancreY) < ECART_SUIVI) return
        // The anchor moves even while the fiche is still hidden, so a pending delaiFiche opens it
        // at the latest pointer position rather than the entry point.
        ancreX = x
        ancreY = y
        if (!infobulle.isShowing) return

        // fenetreDeLaFiche returns the first showing window that is not a Stage, so this only
        // moves the fiche while it is the only such window open.
        fenetreDeLaFiche()?.let {
            // La fiche reste dans l'écran du pointeur.
            val ecran = Screen.getScreensForRectangle(x, y, 1.0, 1.0).firstOrNull()?.visualBounds
            if (ecran != null) {
                // coerceIn throws when its minimum exceeds its maximum, so max() keeps the upper
                // bound at least minX even when the fiche is wider or taller than the screen. In
                // that case the fiche is pinned to the screen's left or top edge.
                ancreX = ancreX.coerceIn(ecran.minX, max(ecran.minX, ecran.maxX - it.width))
                ancreY = ancreY.coerceIn(ecran.minY, max(ecran.minY, ecran.maxY - it.height))
            }
            it.x = ancreX
            it.y = ancreY
        }
    }

    /** La fenêtre qui porte la fiche : la première fenêtre visible qui n'est pas un `Stage`. */
    private fun fenetreDeLaFiche(): Window? =
        Window.getWindows().firstOrNull { it !is Stage && it.isShowing }

    /**
     * La fiche tient tant que le pointeur est sur le dessin ou sur la fiche elle-même ; sinon elle se
     * cache.
     */
    private fun surveillerLaFiche() {
        if (!infobulle.isShowing) return
        // The Robot reads the global pointer position, which still works once the pointer has left
        // every node of this view and no mouse event reaches it.
        val pointeur = Point2D(robot.mouseX, robot.mouseY)
        // localToScreen returns null when the zone is not in a showing window; the fiche is then
        // left as it is.
        val cadre = zone.localToScreen(zone.boundsInLocal) ?: return
        val surLeDessin =
            pointeur.x in cadre.minX..cadre.maxX && pointeur.y in cadre.minY..cadre.maxY

        if (surLeDessin || surUneInfobulle(pointeur)) return
        cacherLaFiche()
    }

    private fun surUneInfobulle(point: Point2D): Boolean {
        val fenetre = fenetreDeLaFiche() ?: return false
        return point.x in fenetre.x..(fenetre.x + fenetre.width) &&
            point.y in fenetre.y..(fenetre.y + fenetre.height)
    }

    // Both timers are stopped so that a pending delay cannot reopen the fiche after it has been
    // hidden.
    private fun cacherLaFiche() {
        veilleFiche.stop()
        delaiFiche.stop()
        infobulle.hide()
    }
}
