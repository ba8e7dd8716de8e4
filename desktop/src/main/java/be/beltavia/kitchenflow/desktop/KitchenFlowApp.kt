package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.desktop.ui.Navigation
import be.beltavia.kitchenflow.desktop.ui.versionApplication
import be.beltavia.kitchenflow.persistance.Demonstration
import be.beltavia.kitchenflow.persistance.DepotDeroulement
import be.beltavia.kitchenflow.persistance.DepotFichierJson
import be.beltavia.kitchenflow.persistance.DepotParametres
import be.beltavia.kitchenflow.persistance.EmplacementDonnees
import be.beltavia.kitchenflow.persistance.ErreurPersistance
import be.beltavia.kitchenflow.persistance.FormatFichierInvalideException
import be.beltavia.kitchenflow.persistance.Parametres
import java.awt.Desktop
import java.net.URI
import java.time.Instant
import javafx.application.Application
import javafx.stage.Stage

/** Point d'entrée de l'application de bureau. */
class KitchenFlowApp : Application() {

    /**
     * This one store is shared by seeding, the journal header and Navigation.
     */
    private val depot = DepotFichierJson.parDefaut()

    override fun start(stage: Stage) {
        // Runs first, so the journal header and the first screen already see the seeded demo
        // plates.
        preparerDonnees()
        val parametres = parametres()
        // Mode debug : un déroulement est ouvert pour la session et son en-tête
        // posé aussitôt.
        val deroulement = ouvrirLeJournal(parametres)
        Navigation(stage, depot, parametres, ::ouvrirDansLeNavigateur, deroulement).demarrer()
    }

    /**
     * Ouvre le déroulement de cette session si le mode debug est actif, et en
     * écrit l'en-tête.
     *
     * Le déroulement n'est jamais nécessaire au travail : s'il ne s'ouvre pas,
     * l'application le dit et continue.
     */
    private fun ouvrirLeJournal(parametres: Parametres): DepotDeroulement? {
        // Without debug mode, Navigation receives null and no journal file is created.
        if (!parametres.modeDebug) return null
        return try {
            DepotDeroulement.creer(EmplacementDonnees.dossierDeroulements(), Instant.now())
                .also { journal ->
                    journal.ecrireEntete(versionApplication(), depot.plats(), parametres, Instant.now())
                }
        } catch (exception: Throwable) {
            Alertes.erreur(
                "KitchenFlow",
                "Enregistrement du déroulement impossible : ${exception.message}",
            )
            null
        }
    }

    /**
     * Ouvre l'adresse dans le navigateur du système. S'il ne s'ouvre pas,
     * l'adresse est donnée dans une alerte.
     */
    private fun ouvrirDansLeNavigateur(adresse: String) {
        try {
            // Desktop.browse throws when no browser opens; HostServices only prints the failure, so
            // the alert below would never be reached.
            Desktop.getDesktop().browse(URI(adresse))
        } catch (exception: Throwable) {
            Alertes.erreur(
                "Ouverture du navigateur",
                "Le navigateur n'a pas pu être ouvert. L'adresse est : $adresse",
            )
        }
    }

    /**
     * Les réglages sont un secours, pas un prérequis : si leur fichier ne se lit
     * pas, le logiciel se lance quand même, sur les valeurs par défaut.
     */
    private fun parametres(): Parametres =
        try {
            // Only ErreurPersistance falls back to defaults; any other exception still aborts
            // startup.
            DepotParametres.parDefaut().assurerLeFichier()
        } catch (exception: ErreurPersistance) {
            Alertes.erreur(
                "KitchenFlow",
                "Paramètres illisibles (${exception.message}). Les valeurs par défaut " +
                    "s'appliquent ; le fichier n'a pas été modifié.",
            )
            Parametres()
        }

    /** Ferme l'application avec son processus. */
    override fun stop() {
        // Ends the JVM even if non-daemon threads are still running once JavaFX shuts down.
        System.exit(0)
    }

    /**
     * S'assure que l'atelier dispose de quelque chose à reprendre.
     *
     * Si l'atelier est vide, on y dépose le jeu de démonstration. Dès qu'il
     * existe un plat, on ne touche plus à rien — l'application ne doit jamais
     * écraser le travail existant.
     */
    private fun preparerDonnees() {
        val platsExistants =
            try {
                depot.plats()
            } catch (exception: FormatFichierInvalideException) {
                // Le fichier illisible est gardé de côté, et l'on reprend sur l'état vide.
                val secours = depot.ecarterFichierIllisible()
                Alertes.erreur(
                    "KitchenFlow",
                    "Données illisibles (${exception.message}). Conservées sous " +
                        "${secours?.fileName} ; reprise sur les plats de démonstration.",
                )
                emptyList()
            } catch (exception: ErreurPersistance) {
                Alertes.erreur("KitchenFlow", "Lecture des données impossible : ${exception.message}")
                emptyList()
            }
        // Any existing plate stops here. A read that failed counts as empty, so the demo plates
        // are then saved.
        if (platsExistants.isNotEmpty()) return

        try {
            // Stops at the first plate that fails; plates saved before it stay saved. The menu
            // comes after its plates.
            Demonstration.plats.forEach(depot::enregistrerPlat)
            Demonstration.menus.forEach(depot::enregistrerMenu)
        } catch (exception: Throwable) {
            Alertes.erreur("KitchenFlow", "Enregistrement impossible : ${exception.message}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            Application.launch(KitchenFlowApp::class.java, *args)
        }
    }
}
