/*
 * Starts the desktop application twice: once inside the test JVM on the JavaFX thread, and once as
 * a separate JVM that leaves through the KitchenFlow > Quitter menu item. Both runs get a
 * temporary data folder through the kitchenflow.donnees system property. The in-process run sets
 * it before start and clears it afterwards; the child run receives it as a -D option.
 * QuitterParLeMenu is the child's entry point: it launches the application and keeps asking the FX
 * thread to fire Quitter until a window is showing.
 */
package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.desktop.ui.MenusVue
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.persistance.Demonstration
import be.beltavia.kitchenflow.persistance.DepotFichierJson
import be.beltavia.kitchenflow.persistance.DepotParametres
import be.beltavia.kitchenflow.persistance.Parametres
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javafx.application.Application
import javafx.application.Platform
import javafx.scene.control.MenuBar
import javafx.scene.control.TableView
import javafx.scene.layout.BorderPane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DemarrageTest {

    @Test
    fun `J1 - le premier demarrage seme les plats et le menu de demonstration, ecrit les parametres et ouvre sur les menus`(@TempDir dossier: Path) {
        // Set before the application is built so that it writes into the temporary folder. It is
        // cleared in finally because system properties are shared by every later test in this JVM.
        System.setProperty("kitchenflow.donnees", dossier.toString())
        try {
            // The Stage must be created and start must run on the FX thread. Fx.sur blocks until
            // that is done and rethrows any failure from start here.
            val stage = Fx.sur { Stage().also { KitchenFlowApp().start(it) } }

            // Reads back what the first start left on disk: the demonstration dishes in
            // kitchenflow.json and default Parametres in parametres.json.
            assertEquals(Demonstration.plats, DepotFichierJson(dossier.resolve("kitchenflow.json")).plats())
            assertEquals(Parametres(), DepotParametres(dossier.resolve("parametres.json")).charger())
            Fx.sur {
                val racine = stage.scene.root as BorderPane
                assertEquals(listOf("KitchenFlow", "Plats", "Menus", "Aide"), (racine.top as MenuBar).menus.map { it.text })
                // The menus view sits two levels deep: the root's center is another BorderPane,
                // and that pane's center is the MenusVue.
                val menus = (racine.center as BorderPane).center as MenusVue
                // lookup returns the first node with the table-view style class. The demonstration
                // seed is expected to hold exactly one menu.
                assertEquals(listOf("Quiche et salade"), (menus.lookup(".table-view") as TableView<*>).items.map { (it as Menu).nom })
                // Hidden here because Fx turns off implicit exit, so an open window would
                // otherwise stay around for the other tests.
                stage.hide()
            }
        } finally {
            System.clearProperty("kitchenflow.donnees")
        }
    }

    @Test
    fun `J17 - KitchenFlow, Quitter met fin au programme`(@TempDir dossier: Path) {
        // The child uses the same java executable and class path as the test JVM, so
        // QuitterParLeMenu and the application classes resolve.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Output and errors are merged into sortie.txt in the temporary folder, so a failed run
        // leaves a log and no pipe can fill up.
        val processus = ProcessBuilder(
            java, "-Dkitchenflow.donnees=$dossier", "-cp", System.getProperty("java.class.path"),
            QuitterParLeMenu::class.java.name,
        ).redirectErrorStream(true).redirectOutput(File(dossier.toFile(), "sortie.txt")).start()

        // waitFor returns false if the child is still alive after 90 s. Exit code 0 and an
        // existing data file are what Quitter is expected to leave.
        assertTrue(processus.waitFor(90, TimeUnit.SECONDS), "le programme tourne encore")
        assertEquals(0, processus.exitValue())
        assertTrue(Files.exists(dossier.resolve("kitchenflow.json")))
    }
}

/** Lance le programme comme son point d'entrée, puis choisit KitchenFlow > Quitter dès que la fenêtre est là. */
object QuitterParLeMenu {
    @JvmStatic
    fun main(args: Array<String>) {
        // The daemon flag keeps this loop from holding the JVM open once JavaFX exits. Every 200
        // ms it queues another attempt.
        Thread {
            while (true) {
                Thread.sleep(200)
                // Avant le démarrage de JavaFX, runLater refuse : on réessaie.
                runCatching { Platform.runLater(::quitter) }
            }
        }.apply { isDaemon = true }.start()
        // Blocks until the JavaFX application exits, so main returns only after Quitter has run.
        Application.launch(KitchenFlowApp::class.java)
    }

    /**
     * Read and written only inside quitter, which runs on the FX thread through runLater. It
     * ensures Quitter fires once even though the loop keeps queuing calls.
     */
    private var choisi = false

    private fun quitter() {
        // Returns without setting choisi while no window is showing, so the next poll tries again.
        val racine = Window.getWindows().firstOrNull { it.isShowing }?.scene?.root as? BorderPane ?: return
        if (choisi) return
        choisi = true
        (racine.top as MenuBar).menus.first().items.first { it.text == "Quitter" }.fire()
    }
}
