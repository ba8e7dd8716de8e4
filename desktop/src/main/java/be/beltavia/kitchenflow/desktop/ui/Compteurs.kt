package be.beltavia.kitchenflow.desktop.ui

import javafx.scene.control.Spinner
import javafx.scene.control.SpinnerValueFactory
import javafx.util.StringConverter

/**
 * Compteur `Spinner<Int>` réglable par les flèches ou par saisie clavier;
 * la saisie est validée et ramenée dans les bornes quand on quitte le
 * champ, ou juste avant qu'on lise la valeur.
 */
internal fun compteurEntier(min: Int, max: Int, valeur: Int): Spinner<Int> {
    val spinner = Spinner<Int>(min, max, valeur)
    spinner.isEditable = true
    // The Spinner commits the text itself when focus leaves, through this converter: text that
    // gives no number keeps the current value, shown again, instead of null or an exception.
    val convertisseur = spinner.valueFactory.converter
    spinner.valueFactory.converter = object : StringConverter<Int>() {
        override fun toString(nombre: Int?): String = convertisseur.toString(nombre)
        override fun fromString(texte: String?): Int =
            runCatching { convertisseur.fromString(texte) }.getOrNull()
                ?: spinner.value.also { spinner.cancelEdit() }
    }
    // Typed text is committed when focus leaves the field, not only through the arrows.
    spinner.focusedProperty().addListener { _, _, aLeFocus ->
        if (!aLeFocus) spinner.validerLaSaisie()
    }
    return spinner
}

/**
 * Relit le texte d'un [Spinner] édité à la main et ramène la valeur dans
 * les bornes. Si le texte ne se convertit pas (ou donne `null`), la valeur
 * courante est laissée telle quelle.
 */
internal fun Spinner<Int>.validerLaSaisie() {
    // Unparsable text or a null result returns early, keeping the current value.
    val saisie = runCatching { valueFactory.converter.fromString(editor.text) }.getOrNull() ?: return
    val fabrique = valueFactory
    // Only an integer factory exposes bounds; for example, typing 75 in a 0 to 59 counter stores
    // 59.
    valueFactory.value = if (fabrique is SpinnerValueFactory.IntegerSpinnerValueFactory) {
        saisie.coerceIn(fabrique.min, fabrique.max)
    } else saisie
}

/** La valeur à afficher/renvoyer : ne jamais utiliser `.value` directement sur un spinner édité à la main. */
internal fun Spinner<Int>.valeurSaisie(): Int {
    validerLaSaisie()
    return value
}
