/*
 * Resolves where the application keeps its data. The order is: the kitchenflow.donnees system
 * property when it is not blank, then APPDATA on Windows, then XDG_CONFIG_HOME when it is not
 * blank, and finally user.home/.config. The file and folder helpers call dossier() again each
 * time, so a property set at runtime applies to the next lookup.
 */
package be.beltavia.kitchenflow.persistance

import java.nio.file.Path

object EmplacementDonnees {
    const val NOM_FICHIER = "kitchenflow.json"
    const val NOM_FICHIER_PARAMETRES = "parametres.json"
    const val NOM_DOSSIER_DEROULEMENTS = "deroulements"
    const val SUFFIXE_SAUVEGARDE = ".bak"

    /** Propriété système qui, si renseignée, remplace le dossier de données. */
    private const val PROPRIETE = "kitchenflow.donnees"

    fun dossier(): Path {
        System.getProperty(PROPRIETE)?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        val appData = System.getenv("APPDATA")
        // APPDATA is used only when the OS name also starts with "windows". A non-Windows shell
        // that exports APPDATA still falls through to the XDG rule.
        if (estWindows() && appData != null) return Path.of(appData, "KitchenFlow")
        val xdg = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
        return (xdg?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".config"))
            .resolve("kitchenflow")
    }

    fun fichier(): Path = dossier().resolve(NOM_FICHIER)

    fun fichierParametres(): Path = dossier().resolve(NOM_FICHIER_PARAMETRES)

    fun dossierDeroulements(): Path = dossier().resolve(NOM_DOSSIER_DEROULEMENTS)

    private fun estWindows(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")
}
