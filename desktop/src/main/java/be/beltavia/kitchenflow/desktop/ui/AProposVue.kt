/*
 * Builds a fixed-size JavaFX "about" dialog. Its content is a header with an optional logo, the
 * name and the version, then a wrapped description, a column of labelled hyperlinks and a muted
 * footer. The version defaults to what versionApplication reads from a bundled properties
 * resource. Each link click passes its address to the ouvrirLien callback, which does nothing by
 * default, so a caller has to supply one for the links to open anything.
 */
package be.beltavia.kitchenflow.desktop.ui

import java.util.Properties
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Fenêtre "À propos" : identité du logiciel, version, et liens utiles
 * (site, soutien, confidentialité). Le numéro de version est lu par défaut
 * depuis `version.properties`.
 */
class AProposVue(
    version: String = versionApplication(),
    private val ouvrirLien: (String) -> Unit = {},
) : Dialog<ButtonType>() {

    init {
        title = "À propos de KitchenFlow"
        isResizable = false
        dialogPane.content = contenu(version)
        // A CANCEL_CLOSE button also lets the window's own close control dismiss the dialog, and
        // it is the only result the dialog can return.
        dialogPane.buttonTypes.setAll(ButtonType("Fermer", ButtonBar.ButtonData.CANCEL_CLOSE))
    }

    private fun contenu(version: String): Node {
        val occupant = HBox(12.0).apply {
            // logo gives null when the image resource is missing, and the header then holds only
            // the text column.
            logo()?.let { children.add(it) }
            children.add(
                VBox(
                    2.0,
                    Label("KitchenFlow").apply {
                        style = "-fx-font-size: 20px; -fx-font-weight: bold;"
                    },
                    Label("Version $version").apply {
                        style = "-fx-text-fill: #555555;"
                    },
                )
            )
        }
        val description = Label(
            "Gestion du temps en cuisine : rétroplanning et guidage de la préparation."
        ).apply {
            isWrapText = true
            maxWidth = 380.0
            // Setting the minimum height to the preferred height keeps the VBox from shrinking the
            // wrapped label below the lines its text needs.
            minHeight = Region.USE_PREF_SIZE
        }
        val liens = VBox(
            6.0,
            Label("Une application Atelier Nord"),
            ligneDeLien("Site", ADRESSE_SITE),
            ligneDeLien("Soutien", ADRESSE_SOUTIEN),
            ligneDeLien("Confidentialité", ADRESSE_CONFIDENTIALITE),
        )
        val contenu = VBox(
            14.0,
            occupant,
            description,
            Separator(),
            liens,
            Label("© Atelier Nord").apply {
                style = "-fx-text-fill: #999999; -fx-font-size: 11px;"
            },
        )
        contenu.padding = Insets(16.0)
        return contenu
    }

    private fun ligneDeLien(libelle: String, adresse: String): HBox = HBox(
        8.0,
        Label(libelle).apply {
            style = "-fx-text-fill: #555555;"
            prefWidth = 60.0
            // A fixed 60 px label width that cannot shrink lines up the three hyperlinks in one
            // column.
            minWidth = Region.USE_PREF_SIZE
        },
        Hyperlink(adresse).apply {
            // The handler passes the same string that the link shows as its text.
            setOnAction { ouvrirLien(adresse) }
        },
    )

    // use closes the stream once Image has read it, and the view then scales the picture to fit 64
    // by 64 without distortion.
    private fun logo(): Node? = javaClass
        .getResourceAsStream("/icones/casserolle-logo-64.png")
        ?.use { flux ->
            ImageView(Image(flux)).apply {
                fitWidth = 64.0
                fitHeight = 64.0
                isPreserveRatio = true
            }
        }
}

/** Lit la version embarquée dans `version.properties`, ou "inconnue" en repli. */
internal fun versionApplication(): String {
    val proprietes = Properties()
    AProposVue::class.java.getResourceAsStream("/version.properties")?.use { proprietes.load(it) }
    // A missing file, a missing key and a blank value all fall back to "inconnue".
    return proprietes.getProperty("version")?.takeIf { it.isNotBlank() } ?: "inconnue"
}
