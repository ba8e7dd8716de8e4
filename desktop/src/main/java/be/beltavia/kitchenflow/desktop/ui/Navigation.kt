package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.desktop.Alertes
import be.beltavia.kitchenflow.desktop.releveDuGantt
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.DepotDeroulement
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import be.beltavia.kitchenflow.persistance.EmplacementDonnees
import be.beltavia.kitchenflow.persistance.Parametres
import be.beltavia.kitchenflow.persistance.PlatUtiliseException
import be.beltavia.kitchenflow.session.SessionCuisine
import be.beltavia.kitchenflow.session.persisterDans
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.Menu as MenuFx
import javafx.scene.control.MenuBar
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.image.Image
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.stage.FileChooser
import javafx.stage.Stage
import javafx.stage.Window
import javafx.util.Duration

/**
 * Navigation entre les écrans de KitchenFlow.
 *
 * Gère la zone centrale de la fenêtre, l'ouverture des sessions de préparation
 * et la barre de menus (export et import des plats et menus, aide, etc.).
 *
 * @property stage Fenêtre hôte (scène, icônes, boîtes de dialogue modales).
 * @property depot dépôt où enregistrer les plats et les menus.
 * @property parametres préférences utilisateur ; par défaut, les valeurs par défaut.
 * @property ouvrirLien ouvrant une URL dans le navigateur ; neutre par défaut (rien).
 * @property enregistreur dépôt des déroulements de session pour relevés du rendu ;
 *  s'il est nul, les enregistrements sont désactivés.
 * @property ouvrirAPropos action "à propos"; par défaut, ouvrir la vue au-dessus du stage.
 */
internal class Navigation(
    private val stage: Stage,
    private val depot: DepotKitchenFlow,
    private val parametres: Parametres = Parametres(),
    private val ouvrirLien: (String) -> Unit = {},
    private val enregistreur: DepotDeroulement? = null,
    private val ouvrirAPropos: () -> Unit = { AProposVue(ouvrirLien = ouvrirLien).apply { initOwner(stage); showAndWait() } },
) {
    companion object {
        const val LARGEUR_INITIALE = 1270.0
        const val HAUTEUR_INITIALE = 720.0
    }

    private val racine = BorderPane()
    internal val ecran = BorderPane()
    // The bar is built during construction, but it only captures references. Its actions run
    // later, once fields declared below are initialized.
    internal val barre = barreDeMenus()

    /** Session en cours ; `null` hors session. */
    private var sessionCourante: SessionCuisine? = null

    /** Relève le rendu chaque seconde ; déclenché seulement en session. */
    private val releveur = Timeline(
        KeyFrame(Duration.seconds(1.0), { relever() }),
    ).apply { cycleCount = Timeline.INDEFINITE }

    /**
     * Quel écran la zone centrale montre ; maintenu par [menus], [plats] et
     * les écrans d'édition et de préparation.
     *
     * Sert à décider quelle vue rafraîchir après un import.
     */
    private var ecranAffiche: EcranAffiche = EcranAffiche.AUTRE

    init {
        racine.top = barre
        racine.center = ecran
    }

    fun demarrer() {
        val scene = Scene(racine, LARGEUR_INITIALE, HAUTEUR_INITIALE)
        // The stylesheet is added only when the resource is found; otherwise the default look
        // stays.
        javaClass.getResource("/kitchenflow.css")?.toExternalForm()?.let(scene.stylesheets::add)
        stage.scene = scene
        stage.title = "KitchenFlow"
        // Each icon size is added only if its resource exists; missing sizes are skipped.
        listOf(16, 32, 48, 256).forEach { taille ->
            javaClass.getResourceAsStream("/icones/casserolle-logo-$taille.png")?.use { lu ->
                stage.icons.add(Image(lu))
            }
        }
        // The first screen is set before showing. The center is still empty, so montrer asks no
        // confirmation.
        menus()
        stage.show()
    }

    fun menus() {
        // ecranAffiche is set before the view is built, so an import refresh sees the new screen.
        ecranAffiche = EcranAffiche.MENUS
        montrer(MenusVue(depot, ::ouvrirPreparation, ::editerMenu))
    }

    fun plats() {
        ecranAffiche = EcranAffiche.PLATS
        montrer(PlatsVue(depot, ::editerPlat))
    }

    /**
     * Ouvre la vue d'édition du plat [plat] avec la tolérance de retard par défaut.
     *
     * @param plat le plat à éditer.
     */
    private fun editerPlat(plat: Plat?) {
        ecranAffiche = EcranAffiche.AUTRE
        montrer(PlatEditionVue(depot, plat, ::plats, parametres.toleranceRetardDefaut)) }

    /**
     * Ouvre la vue d'édition du menu [menu].
     *
     * @param menu le menu à éditer.
     */
    private fun editerMenu(menu: Menu?) {
        ecranAffiche = EcranAffiche.AUTRE
            montrer(MenuEditionVue(depot, menu, ::menus))
    }

    /**
     * Ouvre l'écran Timeline pour préparer le menu [menu] et démarre les relevés
     * si un enregistreur est actif.
     *
     * @param menu menu chargé dans l'écran de préparation.
     */
    private fun ouvrirPreparation(menu: Menu) {
        ecranAffiche = EcranAffiche.AUTRE

        // Recharge le menu à jour pour garantir l'accès à ce qui est persisté
        val menuACharger = depot.menu(menu.id) ?: menu

        // Crée une session de cuisine pour le menu
        val session = SessionCuisine(menuACharger, Instant.now(), parametres)

        // Branche la persistance de la session sur le dépôt et l'enregistreur
        session.persisterDans(depot, enregistreur) {
            Alertes.erreur("KitchenFlow", "Sauvegarde impossible : ${it.message}")
        }

        // Enregistre l'instantané du menu de la session
        runCatching { depot.enregistrerMenu(session.instantane()) }
            .onFailure { Alertes.erreur("KitchenFlow", "Sauvegarde impossible : ${it.message}") }

        // Démarre l'enregistrement du déroulement si un enregistreur est actif.
        sessionCourante = session
        enregistreur?.let {
            // A failed opening write is ignored, and relevés still start.
            runCatching { it.ecrireOuverture(session.instantane(), Instant.now()) }
            // playFromStart restarts the one-second cycle from zero for each new session.
            releveur.playFromStart()
        }
        montrer(TimelineVue(session))
    }

    /**
     * Écrit une ligne du relevé.
     *
     * Sont passés au [releveDuGantt] le plan de la session si elle est lancée
     * sinon le plan de référence.
     */
    private fun relever() {
        // Ticks with no recorder or no session do nothing, so a tick arriving after the stop is
        // harmless.
        val journal = enregistreur ?: return
        val session = sessionCourante ?: return
        val maintenant = Instant.now()
        // A running session gives the displayed plan; otherwise the reference plan at this instant
        // is recorded.
        val plan = if (session.enMarche) session.planAffiche(maintenant) else session.planDeReference(maintenant)
        // Write failures are swallowed so a failing journal neither interrupts the one-second
        // cycle nor shows an alert every second.
        runCatching { journal.ecrireReleve(releveDuGantt(plan, maintenant, GanttVue.LARGEUR_TRACE_NOMINALE, session.enMarche)) }
    }

    /**
     * Remplace la vue centrale, après confirmation si des modifications non sauvegardées
     * seraient perdues.
     *
     * @param vue nouvelle vue à afficher.
     */
    private fun montrer(vue: Node) {
        // If the user refuses to abandon, nothing changes: the current view stays, and a running
        // Timeline screen keeps its session and relevés. The editing screen that stays is not a
        // list, so an import does not rebuild it.
        val aQuitter = ecran.center as? EcranModifiable
        if (aQuitter != null && aQuitter.aDesModifications && !confirmerAbandon(aQuitter)) {
            ecranAffiche = EcranAffiche.AUTRE
            return
        }
        (ecran.center as? TimelineVue)?.arreter()
        // Relevés stop and the session is dropped only when leaving a Timeline screen.
        // ouvrirPreparation sets both before calling this, and its caller is the menus screen, so
        // they survive the switch.
        if (ecran.center is TimelineVue) {
            releveur.stop()
            sessionCourante = null
        }
        ecran.center = vue
    }

    /**
     * Demande la confirmation d'abandonner les modifications non sauvegardées de [ecranQuitte].
     *
     * @param ecranQuitte l'écran en cours d'édition.
     * @return `true` si l'utilisateur confirme l'abandon, `false` sinon.
     */
    private fun confirmerAbandon(ecranQuitte: EcranModifiable): Boolean {
        val confirmation = Alert(
            Alert.AlertType.CONFIRMATION,
            "Les modifications apportées à « ${ecranQuitte.enCoursDEdition} » seront perdues.",
            ButtonType.OK, ButtonType.CANCEL,
        ).apply {
            title = "KitchenFlow"
            headerText = "Abandonner les modifications en cours ?"
        }
        // Closing the dialog without choosing gives an empty result, treated as CANCEL, so only an
        // explicit OK abandons the changes.
        return confirmation.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK
    }

    /**
     * Construit la barre de menus avec les sections KitchenFlow, Plats, Menus, Aide et
     * [menuDebogage].
     *
     * @return barre de menus prête à être affichée.
     */
    private fun barreDeMenus(): MenuBar {
        // The insertion order is kept, so Plats comes before Menus in the bar.
        val directes = linkedMapOf<String, () -> Unit>(
            "Plats" to ::plats,
            "Menus" to ::menus,
        )
        val kitchenFlow = MenuFx("KitchenFlow").apply {
            items.setAll(
                item("Exporter…", ::exporter),
                item("Importer…", ::importer),
                SeparatorMenuItem(),
                item("Quitter") { Platform.exit() },
            )
        }
        val entrees = mutableListOf<MenuFx>(kitchenFlow)
        entrees += directes.keys.map(::MenuFx)
        // Bar order: KitchenFlow, Plats, Menus, Débogage (debug mode only), then Aide.
        menuDebogage()?.let(entrees::add)
        val aide = MenuFx("Aide").apply {
            items.setAll(
                item("Mode d'emploi (en ligne)") {
                    ouvrirLien(ADRESSE_GUIDE)
                },
                item("À propos de KitchenFlow…", ouvrirAPropos),
            )
        }
        entrees += aide
        val bar = MenuBar(*entrees.toTypedArray())
        // Plats and Menus are top-level menus with no items, so a click would only open an empty
        // popup and never fire an action. This filter catches the press first, consumes it, and
        // runs the matching entry of directes instead.
        bar.addEventFilter(MouseEvent.MOUSE_PRESSED, EventHandler<MouseEvent> { e ->
            libelleClique(e.target)?.let(directes::get)?.let { action ->
                e.consume()
                proteger(action)
            }
        })
        return bar
    }

    /**
     * Libellé du menu-bouton de la barre de menus contenant [cible],
     * `null` si la cible n'est dans aucun menu-bouton.
     */
    private fun libelleClique(cible: Any?): String? {
        var courant = cible as? Node
        // The walk stops at the MenuBar, so presses outside any menu button return null and are
        // left to the normal handling.
        while (courant != null && courant !is MenuBar) {
            if ("menu-button" in courant.styleClass) {
                // The first Label inside the menu button carries its title. That text is the key
                // looked up in directes, so the labels there must match the MenuFx titles exactly.
                return courant.lookupAll(".label").filterIsInstance<Label>().firstOrNull()?.text
            }
            courant = courant.parent
        }
        return null
    }

    /**
     * Crée une entrée de menu avec l'[action] associée.
     *
     * @param libelle texte affiché de l'entrée.
     * @param action callback déclenché au clic (protégé par [proteger]).
     * @return l'[MenuItem] construit.
     */
    private fun item(libelle: String, action: () -> Unit) = MenuItem(libelle).apply {
        setOnAction { proteger(action) }
    }

    /**
     * Exécute l'[action] en attrapant
     * [PlatUtiliseException] pour afficher une alerte.
     *
     * Permet d'empêcher de supprimer des plats qui sont dans les menus.
     *
     * @param action callback à protéger.
     */
    private fun proteger(action: () -> Unit) {
        // Only PlatUtiliseException is turned into an alert; any other exception propagates to the
        // caller.
        try {
            action()
        } catch (erreur: PlatUtiliseException) {
            // Lists the names of the menus still using the dish, separated by ", ".
            Alert(
                Alert.AlertType.WARNING,
                "Plat utilisé par : ${erreur.menus.joinToString(", ")}.",
                ButtonType.OK,
            ).apply { headerText = "Suppression impossible" }.showAndWait()
        }
    }

    /**
     * Construit le menu "Débogage" si le mode debug est actif, sinon
     * renvoie `null`.
     *
     * Contient l'entrée permettant de rejouer un déroulement sauvegardé.
     *
     * @return menu de débogage, ou `null` si `parametres.modeDebug` est faux.
     */
    private fun menuDebogage(): MenuFx? {
        if (!parametres.modeDebug) return null
        return MenuFx("Débogage").apply {
            items.setAll(item("Rejouer un déroulement…", ::rejouer))
        }
    }

    /**
     * Ouvre le sélecteur de fichier sur les déroulements et lance la
     * relecture du fichier choisi.
     *
     * Les erreurs de lecture sont affichées à l'utilisateur.
     */
    private fun rejouer() {
        val dossier = EmplacementDonnees.dossierDeroulements().toFile()
        val chooser = FileChooser().apply {
            title = "Rejouer un déroulement"
            // The folder may not exist yet, so it is used as the start folder only when it is a
            // directory.
            if (dossier.isDirectory) initialDirectory = dossier
            extensionFilters.add(FileChooser.ExtensionFilter("Déroulement KitchenFlow", "*.jsonl"))
        }
        val fichier = chooser.showOpenDialog(stage) ?: return
        try {
            ouvrirRelecture(DepotDeroulement(fichier.toPath()).charger(), stage)
        } catch (erreur: Throwable) {
            Alertes.erreur("Rejouer un déroulement", "Lecture impossible : ${erreur.message}")
        }
    }

    /**
     * Exporte les plats et les menus vers un fichier json choisi par l'utilisateur.
     */
    private fun exporter() {
        // This is lateinit so the ecrire lambda can reach the dialog's own window. The lambda only
        // runs once the dialog is shown, after vue is assigned, so the save chooser opens above
        // the export dialog rather than the main stage.
        lateinit var vue: ExportVue
        vue = ExportVue(
            depot.plats(),
            depot.menus(),
            ecrire = { texte -> ecrireLeFichierDExport(texte, vue.dialogPane.scene?.window) },
        )
        vue.initOwner(stage)
        vue.showAndWait()
    }

    /**
     * Écrit [texte] dans un fichier choisi par l'utilisateur.
     *
     * Une erreur d'écriture est affichée à l'utilisateur.
     *
     * @param texte contenu JSON à écrire.
     * @param proprietaire fenêtre propriétaire de la boîte de dialogue ; à défaut, [stage].
     * @return `true` si le fichier a bien été écrit, `false` si l'utilisateur a annulé ou si l'écriture a échoué.
     */
    private fun ecrireLeFichierDExport(texte: String, proprietaire: Window?): Boolean {
        val chooser = FileChooser().apply {
            title = "Exporter les plats et les menus"
            // LocalDate prints as yyyy-MM-dd, so the suggested name is
            // kitchenflow-yyyy-MM-dd.json.
            initialFileName = "kitchenflow-${LocalDate.now()}.json"
            extensionFilters.add(FileChooser.ExtensionFilter("Fichier JSON", "*.json"))
        }
        val fichier = chooser.showSaveDialog(proprietaire ?: stage) ?: return false
        // A null exception means the write succeeded, hence true.
        val cause = runCatching { Files.writeString(fichier.toPath(), texte, StandardCharsets.UTF_8) }
            .exceptionOrNull()
            ?: return true

        // The exception message can be null, so the file path is shown instead.
        Alertes.erreur("Export impossible", cause.message ?: "écriture impossible de ${fichier.path}")
        return false
    }

    /**
     * Importe les plats et les menus exportés:
     *
     * Choix du fichier, lecture du fichier, ouverture dialogue de sélection et fusion des données choisies dans le dépôt.
     */
    private fun importer() {
        val chooser = FileChooser().apply {
            title = "Importer des plats et des menus"
            extensionFilters.add(FileChooser.ExtensionFilter("Fichier JSON", "*.json"))
        }
        val fichier = chooser.showOpenDialog(stage) ?: return
        // The return inside getOrElse leaves importer itself, since the lambda is inlined.
        val texte = runCatching { Files.readString(fichier.toPath(), StandardCharsets.UTF_8) }
            .getOrElse {
                Alertes.erreur("Import impossible", it.message ?: "lecture impossible de ${fichier.path}")
                return
            }
        // Building ImportVue parses the text, so an exception here means the file is not a
        // readable exchange.
        val vue = try {
            ImportVue(depot, texte).apply { initOwner(stage) }
        } catch (erreur: Exception) {
            Alertes.erreur("Fichier illisible", erreur.message ?: "ce fichier n'est pas un échange KitchenFlow")
            return
        }
        // Closing the dialog yields null. Only an OK_DONE button applies the plan.
        val valide = vue.showAndWait().orElse(null)
        if (valide?.buttonData != ButtonBar.ButtonData.OK_DONE) return
        // The view is refreshed only after a successful merge.
        runCatching { vue.plan.appliquer(vue.platsChoisis(), vue.menusChoisis(), depot) }
            .onSuccess { rafraichirApresImport() }
            .onFailure { Alertes.erreur("Import impossible", it.message ?: "écriture impossible") }
    }

    /** Rafraîchit l'écran des plats et menus selon ce qui s'affiche au centre. */
    private fun rafraichirApresImport() {
        // Only the plats and menus lists are rebuilt. Editing and preparation screens are left
        // untouched, since rebuilding goes through montrer and its confirmation.
        when (ecranAffiche) {
            EcranAffiche.PLATS -> plats()
            EcranAffiche.MENUS -> menus()
            EcranAffiche.AUTRE -> Unit
        }
    }

    /** Écrans distingués pour savoir lequel rafraîchir après un import. */
    private enum class EcranAffiche { PLATS, MENUS, AUTRE }
}
