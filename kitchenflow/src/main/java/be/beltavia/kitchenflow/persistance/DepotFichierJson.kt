package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Depot courant : toute la base est un seul fichier JSON.
 *
 * - [parDefaut] : le depot utilise en prod (chemin via [EmplacementDonnees])
 *
 * Format **dedie** [FichierJson] : la version est un entier de premier niveau.
 * Coherence contractuelle validee a la lecture ; l'integrite des menus est
 * verifiee avant chaque ecriture.
 *
 * **Strategie de version** : la version est ecrite a chaque sauvegarde ; un
 * fichier plus recent que [VERSION_FORMAT] n'est pas lu (erreur explicite) ;
 * quand le format evolue, chaque version a sa migration (chainee vers la
 * courante a la lecture). Migration `1 -> 2` : aucune transformation de
 * donnees n'est requise.
 *
 * **Durabilite** : l'ecriture passe par un fichier temporaire + synchronisation
 * disque (`sync`) + rename atomique : un fichier illisible ne provient jamais
 * d'un crash pendant la sauvegarde. Avant chaque remplacement, le fichier
 * precedent reste en copie de routine (`<chemin>.bak`).
 *
 * Un fichier illisible peut etre ecarte par [ecarterFichierIllisible] en
 * `<chemin>.<horodatage>.corrompu`.
 * **Limite connue** : aucun basculement automatique sur la copie de routine.
 */
class DepotFichierJson(val chemin: Path) : DepotKitchenFlow {

    /** Copie de routine du fichier precedent (avant chaque remplacement). */
    private val sauvegarde = chemin.resolveSibling("${chemin.fileName}.bak")

    /** Fichier temporaire de l'ecriture atomique. */
    private val temporaire = chemin.resolveSibling("${chemin.fileName}.tmp")

    override fun plats(): List<Plat> = lire().plats

    override fun menus(): List<Menu> = lire().menus

    override fun enregistrerPlat(plat: Plat) = modifier { contenu ->
        contenu.copy(plats = contenu.plats.avec(plat) { p -> p.id })
    }

    override fun supprimerPlat(id: String) = modifier { contenu ->
        val menusUtilisateurs = contenu.menus.filter { menu -> menu.plats.any { it.id == id } }
        // This gives a dedicated error naming the menus that use the dish, before the generic
        // orphan check in modifier would reject the same change.
        if (menusUtilisateurs.isNotEmpty()) {
            throw PlatUtiliseException(id, menusUtilisateurs.map { it.nom })
        }
        contenu.copy(plats = contenu.plats.filterNot { p -> p.id == id })
    }

    override fun enregistrerMenu(menu: Menu) = modifier { contenu ->
        contenu.copy(menus = contenu.menus.avec(menu) { m -> m.id })
    }

    override fun supprimerMenu(id: String) = modifier { contenu ->
        contenu.copy(menus = contenu.menus.filterNot { m -> m.id == id })
    }

    /** Lecture -> transformation -> validation d'integrite -> ecriture. */
    private fun modifier(transformation: (ContenuKitchenFlow) -> ContenuKitchenFlow) {
        // Every change re-reads the file, so it always starts from what is on disk. If validation
        // fails, nothing is written and the file stays as it was.
        val modifie = transformation(lire())
        val catalogue = modifie.plats.map { it.id }.toSet()
        val orphelins = modifie.menus.flatMap { menu ->
            menu.plats.filterNot { it.id in catalogue }
                .map { "menu '${menu.nom}' -> plat '${it.id}'" }
        }
        // require throws IllegalArgumentException, so the message lists every orphan reference,
        // not just the first.
        require(orphelins.isEmpty()) { "menu referencant un plat hors catalogue : $orphelins" }
        ecrire(modifie)
    }

    /**
     * Ecarte le fichier de donnees illisible en `<chemin>.<horodatage>.corrompu`
     * (preserve pour diagnostic) et retourne son nouvel emplacement, ou null s'il
     * n'existe pas. Apres l'ecart, `lire()` repart sur un contenu vide.
     */
    @Throws(IOException::class)
    fun ecarterFichierIllisible(): Path? {
        if (!Files.exists(chemin)) return null
        val cible = chemin.resolveSibling(
            "${chemin.fileName}.${HORODATAGE.format(Instant.now())}.corrompu",
        )
        // The timestamp has one-second resolution, so two discards within the same second target
        // the same name, and REPLACE_EXISTING overwrites the earlier copy.
        Files.move(chemin, cible, StandardCopyOption.REPLACE_EXISTING)
        return cible
    }

    /** Charge le contenu ; fichier absent -> vide. */
    private fun lire(): ContenuKitchenFlow {
        // A missing file is read as empty content, both on first use and after
        // ecarterFichierIllisible.
        if (!Files.exists(chemin)) return ContenuKitchenFlow()

        val texte = try {
            Files.readString(chemin)
        } catch (e: IOException) {
            throw ErreurPersistance("lecture impossible de $chemin", e)
        }

        val fichier = try {
            FORMAT.decodeFromString(FichierJson.serializer(), texte)
        } catch (e: SerializationException) {
            throw FormatFichierInvalideException("$chemin : JSON invalide (${e.message})", e)
        }

        return try {
            migrer(fichier).versContenu()
        } catch (e: IllegalArgumentException) {
            // Coherence contractuelle des donnees relues.
            throw FormatFichierInvalideException("$chemin : donnees incoherentes (${e.message})", e)
        }
    }

    /** Ecriture atomique + copie de routine du fichier precedent. */
    private fun ecrire(contenu: ContenuKitchenFlow) {
        val texte = FORMAT.encodeToString(FichierJson.serializer(), contenu.versFichier(VERSION_FORMAT))
        try {
            // parent is null when chemin is a bare file name; otherwise the folders are created on
            // the first save.
            chemin.parent?.let { Files.createDirectories(it) }
            ecritureAtomique(texte)
        } catch (e: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", e)
        }
    }

    private fun ecritureAtomique(texte: String) {
        // 1. temporaire + synchronisation disque (au-dela du page cache).
        Files.writeString(temporaire, texte)
        // Files.writeString closes the file without forcing it to disk; syncing here makes the
        // rename below expose only content that has already been flushed.
        RandomAccessFile(temporaire.toFile(), "rw").use { it.fd.sync() }

        // 2. copie de routine du fichier en place.
        if (Files.exists(chemin)) {
            // Copying rather than moving keeps the live file in place until the rename, so a crash
            // at this point still leaves a readable data file. Each save overwrites the previous
            // .bak.
            Files.copy(chemin, sauvegarde, StandardCopyOption.REPLACE_EXISTING)
        }

        // 3. rename atomique : un crash a n'importe quelle etape laisse soit
        //    l'ancien fichier intact, soit le nouveau complet, jamais un melange.
        try {
            Files.move(
                temporaire,
                chemin,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Some file systems refuse ATOMIC_MOVE; in that case the replacement still happens,
            // but the all-or-nothing guarantee described above no longer comes from the move
            // itself.
            Files.move(temporaire, chemin, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /** Version du format produite et acceptee. */
        const val VERSION_FORMAT = 2

        /**
         * Uses the machine's time zone, so the names follow local time.
         */
        private val HORODATAGE = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault())

        /**
         * Migrations de version du format : chaque version a sa migration vers
         * la suivante. `1 -> 2` : aucune transformation de donnees requise.
         *
         * @throws FormatFichierInvalideException version future ou migration manquante.
         */
        internal fun migrer(fichier: FichierJson): FichierJson = when (fichier.version) {
            // Branches are tested in order: the current version and 1 match first. The range then
            // catches any older version that has no migration, and else rejects zero, negative and
            // future versions.
            VERSION_FORMAT -> fichier
            1 -> fichier.copy(version = 2)
            // Emplacement de chaque version future : `n -> n+1`, une par une.
            in 1 until VERSION_FORMAT ->
                throw FormatFichierInvalideException("version ${fichier.version} : migration manquante vers $VERSION_FORMAT")
            else ->
                throw FormatFichierInvalideException("version ${fichier.version} inconnue (format courant : $VERSION_FORMAT)")
        }

        /**
         * Codecs JSON du fichier. `encodeDefaults` ecrit la version et les
         * champs par defaut ; `ignoreUnknownKeys` tolere les cles d'une version
         * ulterieure (avant que la lecture ne dispatche la migration ou rejette).
         */
        internal val FORMAT = Json {
            prettyPrint = true
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

        /** Depot utilisant le fichier standard ([EmplacementDonnees.fichier]). */
        fun parDefaut(): DepotFichierJson = DepotFichierJson(EmplacementDonnees.fichier())
    }
}
