package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.Sonnerie
import be.beltavia.kitchenflow.desktop.decompteVers
import be.beltavia.kitchenflow.desktop.enEcart
import be.beltavia.kitchenflow.desktop.enTextePrecis
import be.beltavia.kitchenflow.desktop.heureLocale
import be.beltavia.kitchenflow.desktop.hhmm
import be.beltavia.kitchenflow.desktop.hhmmss
import be.beltavia.kitchenflow.desktop.margeDepasseeEnTexte
import be.beltavia.kitchenflow.desktop.margeEnTexte
import be.beltavia.kitchenflow.desktop.prochainPassage
import be.beltavia.kitchenflow.desktop.resumeDePreparation
import be.beltavia.kitchenflow.domain.EtatEtape
import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.ResultatPlanning
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.enTexte
import be.beltavia.kitchenflow.session.MomentAlarme
import be.beltavia.kitchenflow.session.SessionCuisine

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckMenuItem
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableRow
import javafx.scene.control.TableView
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.util.Duration

/**
 * La vue chronologique d'une session de cuisine : une ligne par étape du plan, puis la ligne du service.
 */
class TimelineVue(
    /** La session de préparation affichée — relue à chaque seconde, et actionnée au clic. */
    internal val session: SessionCuisine,
    /** L'horloge qui donne l'heure : l'horloge réelle par défaut. */
    private val heureReelle: () -> Instant = { Instant.now() },
    /**
     * La fenêtre du Gantt — ouverte à la demande par le bouton **Gantt**.
     * Injectable : la vue l'ouvre et la ferme, elle ne la possède pas.
     */
    private val fenetreGantt: FenetreGantt = FenetreGanttReelle(session, heureReelle),
) : BorderPane() {

    private val instances = FXCollections.observableArrayList<LigneTimeline>()
    internal val table = TableView<LigneTimeline>(instances)
    private val enteteMenu = Label()    // la ligne 1
    private val entete = Label()    // la ligne 2
    private val horloge = Label()       // l'horloge temps réel — change à chaque seconde
    private val boutonMarche = Button() // icône ▶ / ■, selon le mode — mise à jour par [majBoutonMarche]
    private val boutonGantt = Button("Gantt") // ouvre [fenetreGantt]
    private val bandeau = HBox(8.0)                  // rappel — masqué sauf si une minuterie sonne
    private val instructionsTitre = Label()          // l'en-tête de la ligne sélectionnée : « Plat — Étape »
    private val instructionsTexte = Label()          // ses instructions — ou la consigne si elle n'en a pas
    private val lignesSonnerie = VBox(2.0)           // une ligne par alarme qui sonne
    private val boutonTaire = Button("Arrêt alarme") // tout acquitter d'un coup
    private val infobulle = Tooltip()                // l'infobulle du bouton ▶ / ■
    private val actionAlarmeDebut = CheckMenuItem("Alarme au début de l'étape")
    private val actionAlarmeFin = CheckMenuItem("Alarme à la fin de l'étape (temps écoulé)")
    private val actionDuree = MenuItem("Changer la durée…")
    private val actionRetablirDuree = MenuItem("Rétablir la durée du plat")
    private val champHeure = ChampHeure(session.heureCible.heureLocale())
    // The KeyFrame fires rafraichir once per second on the JavaFX thread, with no end, until
    // arreter() stops it.
    private val minuteur = Timeline(KeyFrame(Duration.seconds(1.0), { rafraichir() })).apply {
        cycleCount = Animation.INDEFINITE
    }
    private val panneauInstructions: ScrollPane
    // Le plan de la dernière lecture.
    private var plan: ResultatPlanning? = null
    // Inverseur du clignotement d'un rappel qui sonne — basculé à chaque rafraîchissement.
    private var battement = false
    /** Le jour auquel tombe le plan — toute heure d'un autre jour s'affiche en italique. */
    internal var jourReference: LocalDate? = null
    /**
     * Vrai tant que le bouton de la souris est pressé sur la table : le rafraîchissement n'y retouche
     * pas la liste.
     */
    internal var clicEnCours = false

    init {
        padding = Insets(16.0)

        // La ligne 1 : le nom du menu, puis l'horloge temps réel, à droite.
        enteteMenu.text = session.nomDuMenu
        enteteMenu.style = "-fx-font-size: 18px; -fx-font-weight: bold;"
        horloge.style = "-fx-font-size: 22px; -fx-font-weight: bold;"
        entete.style = "-fx-font-size: 15px; -fx-font-weight: bold;"
        entete.styleClass.add(CLASSE_LIGNE_MODE)
        val ligneTitre = HBox(8.0, enteteMenu, ressort(8.0), horloge).apply {
            alignment = Pos.CENTER_LEFT
        }

        // Démarrer / arrêter le chrono : un bouton à deux icônes — ▶ à l'arrêt, ■ en marche.
        boutonMarche.styleClass.add(CLASSE_BOUTON_MARCHE)
        boutonMarche.setOnAction { basculerLeMode() }
        Tooltip.install(boutonMarche, infobulle)
        // scene is null until the view is shown, and window is then passed as null.
        boutonGantt.setOnAction { fenetreGantt.montrer(scene?.window) }
        Tooltip.install(
            boutonGantt,
            Tooltip("Diagramme de Gantt — le plan du repas en barres proportionnelles, avec ses dépendances"),
        )

        // Le service visé : un champ d'heure, et « Proposer », qui le cale sur l'heure proposée par la session.
        champHeure.surChangement = { appliquerHeureService() }
        val boutonProposer = Button("Proposer")
        boutonProposer.setOnAction {
            // Only the field is set here; the session target changes through the field's change
            // handler.
            champHeure.heure = session.heureServiceProposee(maintenant()).heureLocale()
        }
        Tooltip.install(
            boutonProposer,
            Tooltip("Heure de service proposée : le prochain quart d'heure qui laisse le temps de tout cuisiner"),
        )
        val barre = HBox(8.0, Label("Service cible"), champHeure, boutonProposer, Separator(Orientation.VERTICAL), boutonMarche, boutonGantt).apply {
            alignment = Pos.CENTER_LEFT
        }

        // Le rappel : une bande rouge avec les alarmes qui sonnent, et de quoi les taire. Masquée, elle
        // ne prend aucune place dans la mise en page.
        lignesSonnerie.style = "-fx-font-weight: bold;"
        bandeau.style = "-fx-background-color: #F7D6D6; -fx-padding: 8; -fx-border-color: #B00020; -fx-border-width: 0 0 0 4;"
        bandeau.alignment = Pos.CENTER_LEFT
        bandeau.isVisible = false
        // Binding managed to visible makes the hidden banner take no space in the layout.
        bandeau.managedProperty().bind(bandeau.visibleProperty())
        boutonTaire.setOnAction {
            session.acquitterLaSonnerie()
            Sonnerie.taire()
            rafraichir()
        }
        bandeau.children.setAll(lignesSonnerie, ressort(8.0), boutonTaire)

        top = VBox(12.0, VBox(4.0, ligneTitre, entete), bandeau, barre)

        construireColonnes()
        // Columns share the table width, so the preferred widths act as proportions.
        table.columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS
        // Une hauteur de ligne fixe.
        table.fixedCellSize = 31.0
        // Pas d'anneau de focus autour de la table : la sélection se voit déjà sur la ligne.
        table.style = "-fx-faint-focus-color: transparent; -fx-focus-color: transparent;"
        table.setRowFactory { ligneColoree() }
        // These are event filters, so they run before the cells and buttons handle the press. This
        // covers the whole press-to-release span of any click on the table.
        table.addEventFilter(MouseEvent.MOUSE_PRESSED) { clicEnCours = true }
        table.addEventFilter(MouseEvent.MOUSE_RELEASED) { clicEnCours = false }
        // La main au-dessus d'un bouton d'action, la flèche ailleurs.
        table.addEventFilter(MouseEvent.MOUSE_MOVED) { ev: MouseEvent ->
            table.cursor = if (surUnBouton(ev.target)) Cursor.HAND else Cursor.DEFAULT
        }
        // Any selection change re-syncs the context menu checks and the instructions panel at
        // once, without waiting for the next tick.
        table.selectionModel.selectedItemProperty().addListener { _, _, _ ->
            majMenuContextuel()
            majInstructions()
        }
        // Entrée ou espace : l'action de l'étape sélectionnée.
        table.setOnKeyPressed { ev ->
            if (ev.code == KeyCode.ENTER || ev.code == KeyCode.SPACE) {
                etapeSelectionnee()?.let { agir(it) }
                // Consuming the key keeps Enter or Space from also reaching the table's default
                // key handling.
                ev.consume()
            }
        }
        // Le double-clic hors d'un bouton : l'action de l'étape sélectionnée.
        table.onMouseClicked = EventHandler { ev ->
            if (ev.clickCount != 2 || surUnBouton(ev.target)) return@EventHandler
            etapeSelectionnee()?.let { agir(it) }
        }
        // Le menu des rappels et de la durée : un clic droit sur l'étape visée.
        actionAlarmeDebut.setOnAction {
            etapeSelectionnee()?.let {
                session.armerAlarme(it.etapeId, MomentAlarme.DEBUT, actionAlarmeDebut.isSelected)
                rafraichir()
            }
        }
        actionAlarmeFin.setOnAction {
            etapeSelectionnee()?.let {
                session.armerAlarme(it.etapeId, MomentAlarme.FIN, actionAlarmeFin.isSelected)
                rafraichir()
            }
        }
        actionDuree.setOnAction {
            etapeSelectionnee()?.let { changerDuree(it) }
        }
        actionRetablirDuree.setOnAction {
            etapeSelectionnee()?.let { session.retablirDuree(it.etapeId); rafraichir() }
        }
        table.contextMenu = ContextMenu(
            actionAlarmeDebut, actionAlarmeFin,
            SeparatorMenuItem(), actionDuree, actionRetablirDuree,
        )
        table.placeholder = Label("Aucune étape")

        // Le panneau d'instructions de l'étape sélectionnée. La ligne « Service » n'en a pas, et tant
        // qu'aucune étape n'est sélectionnée le panneau reste plié.
        instructionsTitre.style = "-fx-font-weight: bold;"
        instructionsTexte.isWrapText = true
        instructionsTexte.maxWidth = Double.MAX_VALUE
        // Le texte garde la hauteur de tous ses mots ; le défilement prend le relais s'il déborde.
        instructionsTexte.minHeight = Region.USE_PREF_SIZE
        val corpsInstructions = VBox(4.0, instructionsTitre, instructionsTexte).apply {
            padding = Insets(8.0)
        }
        // Si les instructions n'y tiennent pas, elles défilent.
        panneauInstructions = ScrollPane(corpsInstructions).apply {
            isFitToWidth = true
            prefHeight = HAUTEUR_INSTRUCTIONS
            styleClass.add(STYLE_CLASSE_PANNEAU)
            // Un fond clair, un trait fin entre la table et lui, et pas d'anneau de focus.
            style = "-fx-background: #FAFAFA; -fx-border-color: #DDDDDD; -fx-border-width: 1 0 0 0; " +
                "-fx-faint-focus-color: transparent; -fx-focus-color: transparent;"
        }
        // Only the table grows vertically; the instructions panel keeps its preferred height and
        // scrolls.
        setCenter(VBox(8.0, table, panneauInstructions).also { VBox.setVgrow(table, Priority.ALWAYS) })

        // L'heure livrée tout de suite — le 1er rafraîchissement n'attend pas la seconde suivante.
        rafraichir()
        // Le chrono défile tout seul, une fois par seconde.
        minuteur.play()
    }

    /** L'horloge de la session : l'injectée, ou l'horloge réelle. */
    internal fun maintenant(): Instant = heureReelle()

    /** Un espaceur qui prend toute la place libre ; `minWidth` garde un écart minimal. */
    private fun ressort(marge: Double): Region = Region().apply {
        HBox.setHgrow(this, Priority.ALWAYS)
        minWidth = marge
    }

    /** Arrête le minuteur et ferme la fenêtre du Gantt. */
    fun arreter() {
        minuteur.stop()
        fenetreGantt.fermer()
    }

    private fun rafraichir() {
        // Every call flips the blink phase, including the extra calls made after a click. With the
        // one-second timer alone, a ringing alarm is red for one second and plain for the next.
        battement = !battement
        val t = maintenant()
        // En marche, le plan affiché ; à l'arrêt, le plan de référence.
        val nouveauPlan = if (session.enMarche) session.planAffiche(t) else session.planDeReference(t)
        // The header always uses the live plan's service, even when stopped and the table shows
        // the reference plan.
        val vivant = session.planVivant(t)
        // The plan is kept for the cells, which read it later for the service time and the
        // "souple" marker. The reference day below comes from the first step; with an empty plan
        // it is null, and no time is italicised.
        plan = nouveauPlan
        // Le jour de la première étape sert de référence aux heures affichées.
        jourReference = nouveauPlan.instances.firstOrNull()
            ?.heureDebutPrevue?.atZone(ZoneId.systemDefault())?.toLocalDate()
        horloge.text = t.hhmmss()
        entete.text = resumeDePreparation(session.enMarche, session.heureCible, vivant.serviceEffectif, t)
        majBoutonMarche()
        // Les lignes peuvent être remplacées : on mémorise la sélection pour la retrouver ensuite.
        val selectionnee = etapeSelectionnee()?.etapeId
        val nouvelles = nouveauPlan.instances.map { LigneTimeline.Etape(it) }.toMutableList<LigneTimeline>()
        nouvelles += LigneTimeline.Service
        // On ne remplace les lignes que si elles ont changé, et jamais pendant un clic.
        if (!clicEnCours) {
            // Rows are compared position by position. setAll runs only when the size or some row
            // differs, because it rebuilds the list and drops the selection. When nothing changed,
            // refresh() still re-runs every cell factory, so the countdowns, colours and blinking
            // advance each second. While the mouse button is held, neither happens, so the row
            // under a pending click stays the same row.
            if (instances.size != nouvelles.size || instances.indices.any { instances[it] != nouvelles[it] }) {
                instances.setAll(nouvelles)
                // The selection is restored by etapeId rather than by index, because the new plan
                // can reorder the steps. If the step is no longer in the list, indexOfFirst gives
                // -1 and nothing is selected.
                selectionnee?.let { id ->
                    val position = instances.indexOfFirst { (it as? LigneTimeline.Etape)?.instance?.etapeId == id }
                    if (position >= 0) table.selectionModel.select(position)
                }
            } else {
                table.refresh()
            }
        }
        // Une échéance franchie réveille la sonnerie.
        if (session.alarmesEchues(t).isNotEmpty()) Sonnerie.reveiller()
        // Plus rien ne sonne : la sonnerie se tait.
        if (!session.aDesMinuteriesEnSonnerie()) Sonnerie.taire()
        majBandeauSonnerie(nouveauPlan)
        majMenuContextuel()
        majInstructions()
    }

    /**
     * Renseigne le panneau d'instructions d'après la ligne sélectionnée : ses instructions pour une
     * étape, et rien du tout pour la ligne « Service » ou sans sélection.
     */
    private fun majInstructions() {
        val choisie = (table.selectionModel.selectedItem as? LigneTimeline.Etape)?.instance
        panneauInstructions.isVisible = choisie != null
        // Unmanaged as well as invisible, so the table takes the freed height.
        panneauInstructions.isManaged = choisie != null   // absent de la mise en page, pas juste transparent
        if (choisie == null) return
        // Instructions made only of whitespace count as none and show the grey hint instead.
        val texte = choisie.instructions?.trim().orEmpty()
        instructionsTitre.text = "Instructions — ${choisie.platNom} · ${choisie.etapeNom}"
        instructionsTexte.text = texte.ifEmpty { "Cette étape n'a pas d'instructions — elles s'écrivent dans l'édition de l'étape." }
        // Le gris n'est mis que pour la consigne d'une étape sans instructions.
        instructionsTexte.style = if (texte.isEmpty()) "-fx-text-fill: #777777;" else ""
    }

    /** Les colonnes de la table. */
    private fun construireColonnes() {
        table.columns.setAll(
            colonnePrevu(),
            colonneEtape(),
            colonne("Durée", 66.0) { it.duree.enTexte() + if (session.aUneDureeAjustee(it.etapeId)) " ✎" else "" },
            colonneAlarme(),
            colonne("Écoulé", 105.0) { ecouleDe(it) },
            colonne("Reste", 140.0) { resteDe(it) },
            colonne("Statut", 160.0) { statutDe(it) },
            colonne("Contrainte", 270.0) { contrainteDe(it) },
            colonneDemarrer(),
            colonneTerminer(),
        )
    }

    /** Le « Prévu » : l'heure prévue de la ligne, suivie de sa dérive. */
    private fun colonnePrevu(): TableColumn<LigneTimeline, String> = TableColumn<LigneTimeline, String>("Prévu").apply {
        prefWidth = LARGEUR_PREVU
        setCellValueFactory { donnees ->
            val heure = horaireDe(donnees.value)
            // L'écart dit de combien la réalité a glissé par rapport au plan.
            val glisse = ((donnees.value as? LigneTimeline.Etape)?.instance?.derive?.enEcart()).orEmpty()
            javafx.beans.property.SimpleStringProperty((heure?.hhmm() ?: "") + glisse)
        }
        setCellFactory {
            object : TableCell<LigneTimeline, String>() {
                override fun updateItem(item: String?, vide: Boolean) {
                    super.updateItem(item, vide)
                    text = if (vide) null else item
                    // Une heure qui tombe un autre jour que le plan s'écrit en italique.
                    val jour = if (vide) null else horaireDe(tableRow?.item)?.atZone(ZoneId.systemDefault())?.toLocalDate()
                    // The day is taken from the row's Instant, not from the formatted text.
                    // Italics apply only when both days are known and they differ.
                    style = if (jour != null && jourReference != null && jour != jourReference) STYLE_AUTRE_JOUR else ""
                }
            }
        }
    }

    /** L'heure de la ligne — celle du plan, ou le service pour la ligne qui le nomme. */
    internal fun horaireDe(ligne: LigneTimeline?): Instant? = when (ligne) {
        null -> null
        // The service row falls back to the target time when there is no plan yet or it has no
        // effective service.
        LigneTimeline.Service -> plan?.serviceEffectif ?: session.heureCible
        is LigneTimeline.Etape -> ligne.instance.heureDebutPrevue
    }

    /** L'étape : son plat, puis son nom. */
    private fun colonneEtape(): TableColumn<LigneTimeline, String> = TableColumn<LigneTimeline, String>("Étape").apply {
        prefWidth = 235.0
        isSortable = false  // l'ordre reste celui du plan
        setCellValueFactory { donnees ->
            val i = (donnees.value as? LigneTimeline.Etape)?.instance
            // « (souple) » marque un plat qui n'est pas engagé dans le plan.
            val souple = i != null && plan?.let { !it.platEstEngage(i.platId) } ?: false
            // Un double trait «‖» en tête : l'étape se fait en parallèle.
            val parallele = if (i?.parallele == true) "‖ " else ""
            // Without a plan, no dish is marked "(souple)". The Service row shows only its label.
            javafx.beans.property.SimpleStringProperty(
                i?.let { parallele + it.platNom + " — " + it.etapeNom + if (souple) "   (souple)" else "" } ?: SERVICE,
            )
        }
        setCellFactory {
            object : TableCell<LigneTimeline, String>() {
                override fun updateItem(item: String?, vide: Boolean) {
                    super.updateItem(item, vide)
                    if (vide || item == null) {
                        text = null
                        graphic = null
                        style = ""
                    } else {
                        text = item
                        style = "-fx-font-weight: bold;"
                    }
                }
            }
        }
    }

    // Non-step rows, meaning the Service row, get an empty cell in these text columns.
    private fun colonne(titre: String, largeur: Double, valeur: (InstanceEtape) -> String) = TableColumn<LigneTimeline, String>(titre).apply {
        prefWidth = largeur
        setCellValueFactory { donnees ->
            javafx.beans.property.SimpleStringProperty((donnees.value as? LigneTimeline.Etape)?.instance?.let(valeur) ?: "")
        }
    }

    private fun colonneDemarrer() = colonneDAction("Démarrer l'étape", Icones::demarrer, { !it.demarree })
    // Démarrer is possible only before the step has started, Terminer only after. derniere = true
    // marks Terminer as the column that may turn red when the step is overdue.
    private fun colonneTerminer() = colonneDAction("Terminer l'étape", Icones::arreter, { it.demarree }, derniere = true)

    /**
     * Une colonne d'action : vide sur la ligne « Service », un bouton pictogrammé sur une étape, grisé
     * quand l'action n'est pas possible.
     */
    private fun colonneDAction(
        libelle: String,
        pictogramme: (Double, Color) -> StackPane,
        possible: (InstanceEtape) -> Boolean,
        derniere: Boolean = false,
    ) = TableColumn<LigneTimeline, LigneTimeline>().apply {
        prefWidth = LARGEUR_COLONNE_ACTION
        isSortable = false
        isResizable = false
        setCellValueFactory { donnees -> SimpleObjectProperty(donnees.value) }
        setCellFactory {
            object : TableCell<LigneTimeline, LigneTimeline>() {
                override fun updateItem(item: LigneTimeline?, vide: Boolean) {
                    super.updateItem(item, vide)
                    text = null
                    val etape = (item as? LigneTimeline.Etape)?.instance
                    if (vide || etape == null) {
                        graphic = null
                        return
                    }
                    val permis = session.enMarche && !etape.terminee && possible(etape)
                    // La dernière action en rouge quand la fin prévue est passée.
                    val due = permis && derniere && !etape.finEffective.isAfter(maintenant())
                    alignment = Pos.CENTER
                    // A new Button is built on every updateItem. Because the table is refreshed
                    // each second, these buttons are rebuilt at that rate too.
                    graphic = Button().apply {
                        // Blanc sur le rouge de l'action due, encre sur le bouton clair, gris grisé.
                        graphic = pictogramme(16.0, if (due) Color.WHITE else if (permis) Icones.ENCRE else Color.GRAY)
                        accessibleText = libelle
                        tooltip = Tooltip(libelle)
                        // The button is disabled unless the session is running, the step is
                        // unfinished and the column's own rule allows it. The red "due" style only
                        // applies to the enabled Terminer button once finEffective is at or before
                        // now.
                        isDisable = !permis
                        if (due) style = STYLE_ACTION_DUE
                        setOnAction { agir(etape) }
                    }
                }
            }
        }
    }

    /** Vrai si le nœud visé — ou un de ses parents, jusqu'à la ligne — est un bouton. */
    internal fun surUnBouton(cible: Any?): Boolean {
        var courant = cible as? Node
        // The walk up the parents stops at the TableRow. Only nodes inside the clicked row can
        // count as a button, never the table or window around it.
        while (courant != null && courant !is TableRow<*>) {
            if (courant is Button) return true
            courant = courant.parent
        }
        return false
    }

    /**
     * La ligne, colorée selon l'état de son étape ; sélectionnée, elle garde sa couleur dans un cadre bleu.
     */
    private fun ligneColoree(): TableRow<LigneTimeline> = object : TableRow<LigneTimeline>() {
        override fun updateItem(item: LigneTimeline?, vide: Boolean) {
            super.updateItem(item, vide)
            val etape = (item as? LigneTimeline.Etape)?.instance
            // The Service row is always neutral grey, framed when selected.
            style = when {
                vide || item == null -> ""
                etape == null -> fondDeLigne(GRIS_NEUTRE, isSelected)
                else -> fondDeLigne(couleurDe(etape), isSelected)
            }
        }
    }

    /**
     * La colonne des rappels : les alarmes de début et de fin armées sur l'étape, qui clignotent quand
     * elles sonnent. Sur la ligne « Service » : une case vide.
     */
    private fun colonneAlarme() = TableColumn<LigneTimeline, LigneTimeline>("Alarme").apply {
        prefWidth = 65.0
        isSortable = false
        setCellValueFactory { donnees -> SimpleObjectProperty(donnees.value) }
        setCellFactory {
            object : TableCell<LigneTimeline, LigneTimeline>() {
                override fun updateItem(item: LigneTimeline?, vide: Boolean) {
                    super.updateItem(item, vide)
                    text = null
                    val etape = (item as? LigneTimeline.Etape)?.instance
                    if (vide || etape == null) {
                        graphic = null
                        return
                    }
                    graphic = HBox(
                        4.0,
                        Label(if (etape.alarmeDebut) PICTOGRAMME_DEBUT else "·").also { it.style = clignotement(etape, MomentAlarme.DEBUT) },
                        Label(if (etape.alarmeFin) PICTOGRAMME_FIN else "·").also { it.style = clignotement(etape, MomentAlarme.FIN) },
                    )
                }
            }
        }
    }

    /** Le style d'une alarme : gras et rouge un battement sur deux tant qu'elle sonne. */
    internal fun clignotement(etape: InstanceEtape, moment: MomentAlarme): String = if (session.sonne(etape.etapeId, moment) && battement) STYLE_SONNERIE else ""

    /** La couleur de la ligne selon l'état de son étape — grise à l'arrêt. */
    internal fun couleurDe(i: InstanceEtape): String = when {
        // The first matching branch wins. A window overrun outranks an early finish, which
        // outranks "finished", so a finished step is never coloured as overdue. When the session
        // is stopped, every row is neutral grey.
        !session.enMarche -> GRIS_NEUTRE
        i.fenetreDepassee -> "#EBD6F5"  // lilas pâle : fenêtre dépassée
        i.avanceExcessive -> "#FFE0B2"  // abricot : prêt trop tôt
        i.terminee -> "#D8F0DB"         // vert tendre : terminée
        // En cours, mais sa fin prévue est passée.
        i.demarree && !i.finEffective.isAfter(maintenant()) ->
            if (i.surCheminCritique) "#F7D6D6" else "#FFE9C7"
        // A running step whose planned end is exactly now already counts as overdue above (not
        // isAfter), so this colour is for ends still in the future.
        i.demarree -> "#D6E6F7"         // en cours
        // En retard : rouge sur le chemin critique, orange ailleurs.
        i.etat == EtatEtape.EN_RETARD ->
            if (i.surCheminCritique) "#F7D6D6" else "#FFE9C7"
        else -> GRIS_NEUTRE
    }

    /** Le fond d'une ligne ; sélectionnée, un cadre bleu entoure sa couleur. */
    internal fun fondDeLigne(couleur: String, selectionnee: Boolean): String {
        // Selected rows get two backgrounds: CADRE at inset 0, then the row colour inset by
        // EPAISSEUR_CADRE. For example, "#1565C0, #D6E6F7" with insets "0, 2.0" leaves a 2-pixel
        // blue frame around the blue "running" colour.
        val fonds = if (selectionnee) "$CADRE, $couleur" else couleur
        return "-fx-background-color: $fonds; -fx-background-insets: ${if (selectionnee) "0, ${EPAISSEUR_CADRE}" else "0"}; -fx-text-background-color: #1b1b1b;"
    }

    private fun grisNeutre(selectionnee: Boolean): String = fondDeLigne(GRIS_NEUTRE, selectionnee)

    /** La colonne Statut : l'état du moment. */
    private fun statutDe(i: InstanceEtape): String = when {
        !session.enMarche -> "—"   // à l'arrêt, pas de statut
        i.avanceExcessive -> avanceEnTexte(i)
        // La dernière étape d'un plat a fini et annonce quand le servir.
        i.terminee && margeService(i) != null ->
            "Prêt — à servir à ${i.serviceAuPlusTard!!.hhmm()}"
        // The branch above only matches when margeService is non-null, which requires
        // serviceAuPlusTard to be set; its !! depends on that. Finished steps without a distinct
        // service range fall through to here.
        i.terminee -> "Terminée"
        // Once the planned end is at or before now, the status becomes "À terminer" instead of "En
        // cours".
        i.demarree ->
            // En cours tant que la fin prévue n'est pas passée.
            if (i.finEffective.isAfter(maintenant())) "En cours" else "À terminer"
        // Un rendez-vous nomme l'étape qu'il attend.
        i.attendUnRendezVous -> enAttenteEnTexte(i)
        i.fenetreDepassee -> margeDepasseeEnTexte(margeEntrante(i))
        i.etat == EtatEtape.EN_RETARD -> "À démarrer"
        else -> "Non démarré"
    }

    /** « En attente de « étape » — fin prévue hh:mm », ou « En attente » si l'étape attendue n'est pas affichée. */
    private fun enAttenteEnTexte(i: InstanceEtape): String {
        // The awaited step is looked up among the rows currently shown, taking the first id in
        // attendFinDe that matches. If none is shown, the text is just "En attente".
        val attendue = i.attendFinDe.firstNotNullOfOrNull { id ->
            (instances.filterIsInstance<LigneTimeline.Etape>().firstOrNull { it.instance.etapeId == id })?.instance
        } ?: return "En attente"
        return "En attente de « ${attendue.etapeNom} » — fin prévue ${attendue.finEffective.hhmm()}"
    }

    /**
     * Le temps écoulé depuis le départ de l'étape, à la seconde près ; avant le départ, un décompte
     * jusqu'à l'heure prévue.
     */
    private fun ecouleDe(i: InstanceEtape): String = when {
        !session.enMarche -> "—"
        // Before the start, a countdown to the planned start is shown. Afterwards, the elapsed
        // time runs to the real end, or to now while running; this assumes a started step has
        // heureDebutReelle set.
        !i.demarree -> decompteVers(i.heureDebutPrevue, maintenant())
        else -> java.time.Duration.between(i.heureDebutReelle!!, i.heureFinReelle ?: maintenant()).enTextePrecis()
    }

    /**
     * Le temps qui reste à une étape en cours jusqu'à sa fin prévue ; « — » à l'arrêt, avant le départ
     * ou une fois terminée. Négatif, il dit le dépassement.
     */
    private fun resteDe(i: InstanceEtape): String {
        if (!session.enMarche || !i.demarree || i.terminee) return "—"
        val reste = java.time.Duration.between(maintenant(), i.finEffective)
        // A negative remainder is shown as an overrun with a positive length. For example, an end
        // at 12:00 seen at 12:03 gives a remainder of -3 minutes, printed as "dépassé de" followed
        // by 3 minutes.
        return if (reste.isNegative) "dépassé de " + reste.negated().enTextePrecis() else reste.enTextePrecis()
    }

    /** La marge de service ; null sans bornes, ou quand elles sont égales. */
    private fun margeService(i: InstanceEtape): java.time.Duration? {
        val tot = i.serviceAuPlusTot ?: return null
        val tard = i.serviceAuPlusTard ?: return null
        // Equal bounds mean a fixed service time with no margin, so null is returned and no margin
        // is printed.
        return if (tot == tard) null else java.time.Duration.between(tot, tard)
    }

    /** La marge entrante ; null sans bornes, ou quand elles sont égales. */
    private fun margeEntrante(i: InstanceEtape): java.time.Duration? {
        val tot = i.auPlusTot ?: return null
        val tard = i.auPlusTard ?: return null
        // Equal bounds give null, which margeDepasseeEnTexte receives as "no margin".
        return if (tot == tard) null else java.time.Duration.between(tot, tard)
    }

    /** L'avance d'une étape finie trop tôt sur son service, avec la marge de service. */
    private fun avanceEnTexte(i: InstanceEtape): String {
        // The time lost is measured from the real finish to the latest service. For example, done
        // at 11:20 with service by 12:00 gives 40 minutes of advance. If either bound is missing,
        // the text is "Prêt trop tôt".
        val perdue = java.time.Duration.between(i.heureFinReelle ?: return "Prêt trop tôt", i.serviceAuPlusTard ?: return "Prêt trop tôt")
        val marge = margeService(i)
        return "Trop tôt : ${perdue.enTexte()} d'avance" +
            (marge?.let { " (marge ${it.enTexte()})" } ?: "")
    }

    /** La colonne Contrainte : ce qui tient l'étape dans le temps, puis ce qu'elle attend. */
    private fun contrainteDe(i: InstanceEtape): String = (
        when {
            i.parallele -> "‖ en parallèle"
            i.derniereDuPlat -> serviceEnTexte(i)
            i.entrante == null -> "—"
            i.entrante == TypeContrainte.STRICT -> "critique (strict)"
            i.entrante == TypeContrainte.FLOTTANT_LIBRE -> "marge libre"
            else -> {
                val tot = i.auPlusTot
                val tard = i.auPlusTard
                // Only when both bounds exist is the margin span passed, with the latest bound and
                // now, for formatting; otherwise the text is the generic "marge bornée".
                if (tot != null && tard != null)
                    margeEnTexte(java.time.Duration.between(tot, tard), tard, maintenant())
                else "marge bornée"
            }
        }
        ) + attendEnTexte(i) + apresEnTexte(i)

    // Les étapes attendues, nommées.
    private fun attendEnTexte(i: InstanceEtape): String {
        // Awaited ids with no displayed row are dropped silently. With none left, nothing is
        // appended.
        val noms = i.attendFinDe.mapNotNull { id ->
            instances.filterIsInstance<LigneTimeline.Etape>().firstOrNull { it.instance.etapeId == id }?.instance?.etapeNom
        }
        return if (noms.isEmpty()) "" else "   ·   attend « ${noms.joinToString(", ")} »"
    }

    private fun apresEnTexte(i: InstanceEtape): String {
        // A preceding step that is not among the displayed rows adds nothing.
        val prec = i.apresTacheId?.let { id ->
            instances.filterIsInstance<LigneTimeline.Etape>().firstOrNull { it.instance.etapeId == id }?.instance
        } ?: return ""
        return "   ·   après « ${prec.etapeNom} » (${prec.platNom})"
    }

    /** Le service de la dernière étape d'un plat : une heure, ou une plage. */
    private fun serviceEnTexte(i: InstanceEtape): String {
        val tard = i.serviceAuPlusTard
        val tot = i.serviceAuPlusTot
        // The order matters: no latest bound, then no earliest bound (any time before), then a
        // single instant, then a range.
        if (tard == null) return "service : —"
        if (tot == null) return "prêt n'importe quand avant ${tard.hhmm()}"
        if (tot == tard) return "service à ${tard.hhmm()}"
        return "prêt de ${tot.hhmm()} à ${tard.hhmm()}"
    }

    /** L'action de la ligne : terminer si elle est en cours, sinon démarrer. */
    internal fun agir(etape: InstanceEtape) {
        // À l'arrêt, rien ne s'engage.
        if (!session.enMarche) return
        // Finished steps take no action, so Enter or a double-click on them does nothing.
        if (etape.terminee) return
        if (etape.demarree) session.terminer(etape.etapeId, maintenant())
        else session.demarrer(etape.etapeId, maintenant())
        rafraichir()
    }

    /** Le bouton ▶ / ■ : démarre la préparation à l'arrêt, l'arrête en marche. */
    private fun basculerLeMode() {
        if (session.enMarche) {
            session.arreter()
            // Stopping also silences the sound, since no timer will ring while stopped.
            Sonnerie.taire()   // plus de chrono, plus de sonnerie
        } else {
            session.jouer(maintenant())
        }
        rafraichir()
    }

    /** Le rappel : visible quand au moins une alarme sonne, avec une ligne par alarme qui sonne. */
    private fun majBandeauSonnerie(affiche: ResultatPlanning) {
        // The banner lists only alarms on steps of the shown plan; a ringing alarm on a step
        // absent from it adds no line.
        val vivant = session.aDesMinuteriesEnSonnerie()
        bandeau.isVisible = vivant
        if (!vivant) return
        lignesSonnerie.children.setAll(
            affiche.instances.flatMap { etape ->
                buildList {
                    if (session.sonne(etape.etapeId, MomentAlarme.DEBUT)) add(Label("▶ ${etape.platNom} — ${etape.etapeNom} : c'est l'heure de démarrer"))
                    if (session.sonne(etape.etapeId, MomentAlarme.FIN)) add(Label("⏰ ${etape.platNom} — ${etape.etapeNom} : temps écoulé (${etape.duree.enTexte()})"))
                }
            },
        )
    }

    /** Le bouton ▶ / ■ : son icône dit la prochaine action — démarrer ou arrêter. */
    private fun majBoutonMarche() {
        val quoi = if (session.enMarche) "Arrêter la préparation — l'avancement ne pourra pas être repris" else "Commencer la préparation"
        boutonMarche.graphic = if (session.enMarche) Icones.arreter(Icones.TAILLE_ACTION) else Icones.demarrer(Icones.TAILLE_ACTION)
        infobulle.text = quoi
        boutonMarche.accessibleText = quoi
    }

    /** Le service visé suit le champ d'heure. */
    private fun appliquerHeureService() {
        val cible = champHeure.heure.prochainPassage(maintenant())
        // An unchanged target returns early, so re-entering the same time does not replan.
        if (cible == session.heureCible) return
        session.changerHeureCible(cible, maintenant())
        rafraichir()
    }

    internal fun etapeSelectionnee(): InstanceEtape? =
        (table.selectionModel.selectedItem as? LigneTimeline.Etape)?.instance

    /** Coche le menu contextuel selon l'étape visée. */
    private fun majMenuContextuel() {
        val i = etapeSelectionnee()
        actionAlarmeDebut.isSelected = i?.alarmeDebut == true
        actionAlarmeDebut.isDisable = i == null
        actionAlarmeFin.isSelected = i?.alarmeFin == true
        actionAlarmeFin.isDisable = i == null
        actionDuree.isDisable = i == null
        // "Rétablir" is available only for a selected step whose duration was adjusted.
        actionRetablirDuree.isDisable = i == null || !session.aUneDureeAjustee(i.etapeId)
    }

    /** Le dialogue de durée de l'étape. */
    private fun changerDuree(etape: InstanceEtape) {
        // A step without a dish duration cannot be edited, so the dialog never opens for it.
        val duPlat = session.dureeDuPlat(etape.etapeId) ?: return
        val dialogue = DureeEditionVue(etape.etapeNom, duPlat, session.dureeAjustee(etape.etapeId))
        // Closing the dialog without a button yields an empty result, which is treated as CANCEL.
        if (dialogue.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return
        // The dialog's value is taken as whole minutes.
        session.ajusterDuree(etape.etapeId, java.time.Duration.ofMinutes(dialogue.minutes.toLong()))
        rafraichir()
    }

    private companion object {
        const val STYLE_AUTRE_JOUR = "-fx-font-style: italic;"
        const val LARGEUR_COLONNE_ACTION = 42.0

        const val GRIS_NEUTRE = "#F5F5F5"
        const val CLASSE_BOUTON_MARCHE = "bouton-marche"
        /** Le cadre de la sélection. */
        const val CADRE = "#1565C0"
        /** Épaisseur du cadre de la sélection, en pixels. */
        const val EPAISSEUR_CADRE = 2.0

        const val LARGEUR_PREVU = 90.0

        const val SERVICE = "Service"
        const val HAUTEUR_INSTRUCTIONS = 104.0
        const val STYLE_CLASSE_PANNEAU = "panneau-instructions"
        /** Une alarme qui sonne. */
        const val STYLE_SONNERIE = "-fx-font-weight: bold; -fx-text-fill: #B00020;"

        const val STYLE_ACTION_DUE = "-fx-base: #C62828;"
    }
}
