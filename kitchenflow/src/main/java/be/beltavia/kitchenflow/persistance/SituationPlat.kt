package be.beltavia.kitchenflow.persistance

/**
 * Situation d'un plat importé face au catalogue local.
 *
 *  - [AJOUT] : le plat est nouveau.
 *  - [REMPLACEMENT] : un plat local porte le même identifiant et sera remplacé.
 *  - [DOUBLON_DE_NOM] : un plat local porte le même nom ; le plat est tout de même ajouté.
 *  - [REFUSE] : le plat ne peut pas être importé (voir [LignePlat.motif]).
 */
enum class SituationPlat { AJOUT, REMPLACEMENT, DOUBLON_DE_NOM, REFUSE }
