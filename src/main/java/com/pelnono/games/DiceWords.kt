/*
 * Holds the text for the bluff-dice screens in English and in other languages, and translates it
 * at runtime. DICE_KEYS fixes the English strings and their order. Each language table is built
 * once, when the file's top-level values are set up, by passing diceList its translations in that
 * same order, so the map maps each English key to its local text. diceTr reads the device's
 * default language, gets that language's table from diceWords, and looks up the exact English
 * string. If the language has no table, or the string is not a key, diceTr passes the text to tr
 * instead.
 */
package com.pelnono.games

import java.util.Locale
import com.pelnono.suite.tr

// Textos de los dados mentirosos. Las claves de DICE_KEYS están en inglés;
// cada tabla de idioma da su traducción en el mismo orden.
val DICE_LANGS = listOf("es", "fr", "de", "it", "nl", "pt",
    "pl", "tr", "ru", "ar", "zh", "hi", "id", "ja", "ko", "vi")

/**
 * This is the lookup order every table depends on. diceList pairs the n-th key with its n-th
 * argument, so reordering, inserting or deleting a key here without changing diceList's parameters
 * shifts every translation after that point. Top-level values are set in the order they appear in
 * the file, so this list must stay above the tables that read it. Keys must be distinct: toMap
 * keeps only the last value for a repeated key. Lookups match case exactly, so "Round %d" finds a
 * translation but "round %d" does not.
 */
val DICE_KEYS = listOf(
    "Bluff Dice",
    "Lantern Studio · Bluff Dice",
    "Share the game",
    "Players",
    "1s count as any face",
    "%s wins!",
    "You win!",
    "Round %d",
    "Challenge",
    "You",
    "No valid answer: played for it",
    "Skipped: played for it",
    "%s challenged %s's bid of %s.",
    "There were %d.",
    "%s loses a die.",
    "%s is out.",
    "Delete this game?",
    "Delete",
    "Cancel",
    "Back",
    "New game",
    "No games yet. Tap New game to start one.",
    "Not started",
    "%s to play",
    "Add an AI",
    "You vs AIs",
    "AIs only",
    "Remove",
    "Add at least one AI.",
    "Add at least two AIs.",
    "Start",
    "Invalid tries: %d",
    "Out",
    "No bid yet",
    "Current bid",
    "How many",
    "Fewer",
    "More",
    "Bid",
    "Next round",
    "Can't find %s on your computers.",
    "Show all dice",
    "Resume",
    "Pause",
    "Paused.",
    "%s is thinking…",
    "Your turn",
    "Retry",
    "Skip",
    "Stop",
    "Your dice",
)

/**
 * Each table passes its 51 strings in key order. Each keeps the key's %s and %d placeholders in
 * the same count and order, so the arguments laid out for the English text fill the translation as
 * well. For example, "Round %d" maps to "Ronda %d" with its single integer slot.
 */
private val DICE_ES = diceList("Dados mentirosos",
    "Lantern Studio · Dados mentirosos", "Compartir la partida", "Jugadores",
    "Los 1 valen como cualquier cara", "¡%s gana!", "¡Has ganado!", "Ronda %d", "Desafiar", "Tú",
    "Sin respuesta válida: se jugó por él", "Saltado: se jugó por él",
    "%s desafió la apuesta de %s de %s.", "Había %d.", "%s pierde un dado.", "%s queda fuera.",
    "¿Eliminar esta partida?", "Eliminar", "Cancelar", "Atrás", "Nueva partida",
    "Aún no hay partidas. Toca Nueva partida para empezar una.", "Sin empezar", "Le toca a %s",
    "Añadir una IA", "Tú contra IAs", "Solo IAs", "Quitar", "Añade al menos una IA.",
    "Añade al menos dos IAs.", "Empezar", "Intentos no válidos: %d", "Fuera",
    "Aún no hay apuesta", "Apuesta actual", "Cuántos", "Menos", "Más", "Apostar",
    "Siguiente ronda", "No se encuentra %s en tus ordenadores.", "Mostrar todos los dados", "Reanudar", "Pausa",
    "En pausa.", "%s está pensando…", "Tu turno", "Reintentar", "Saltar", "Detener", "Tus dados")

/**
 * French puts a space before "!", "?" and ":", and that space sits inside the strings. For
 * example, "%s gagne !" maps from "%s wins!", so the text is used exactly as stored.
 */
private val DICE_FR = diceList("Dés menteurs",
    "Lantern Studio · Dés menteurs", "Partager la partie", "Joueurs",
    "Les 1 comptent comme n'importe quelle face", "%s gagne !", "Vous avez gagné !", "Manche %d",
    "Contester", "Vous", "Pas de réponse valide : joué à sa place",
    "Passé : joué à sa place", "%s a contesté l'enchère de %s : %s.",
    "Il y en avait %d.", "%s perd un dé.", "%s est éliminé.", "Supprimer cette partie ?",
    "Supprimer", "Annuler", "Retour", "Nouvelle partie",
    "Aucune partie. Touchez Nouvelle partie pour en commencer une.", "Pas commencée", "À %s de jouer",
    "Ajouter une IA", "Vous contre des IA", "IA seulement", "Retirer", "Ajoutez au moins une IA.",
    "Ajoutez au moins deux IA.", "Commencer", "Essais non valides : %d", "Éliminé",
    "Pas encore d'enchère", "Enchère actuelle", "Combien", "Moins", "Plus", "Enchérir",
    "Manche suivante", "%s introuvable sur vos ordinateurs.", "Montrer tous les dés", "Reprendre", "Pause",
    "En pause.", "%s réfléchit…", "À vous", "Réessayer", "Passer", "Arrêter",
    "Vos dés")

/**
 * The three-placeholder announcement is rephrased as "%s hat das Gebot von %s angezweifelt: %s."
 * The three %s slots still take the challenger, the bidder and the bid in the English order.
 */
private val DICE_DE = diceList("Bluff-Würfel",
    "Lantern Studio · Bluff-Würfel", "Spiel teilen", "Spieler", "Einsen zählen als jede Zahl",
    "%s gewinnt!", "Du hast gewonnen!", "Runde %d", "Anzweifeln", "Du",
    "Keine gültige Antwort: für ihn gespielt", "Übersprungen: für ihn gespielt",
    "%s hat das Gebot von %s angezweifelt: %s.", "Es waren %d.", "%s verliert einen Würfel.",
    "%s ist raus.", "Dieses Spiel löschen?", "Löschen", "Abbrechen", "Zurück", "Neues Spiel",
    "Noch keine Spiele. Tippe auf Neues Spiel, um eins zu starten.", "Nicht begonnen", "%s ist dran",
    "KI hinzufügen", "Du gegen KIs", "Nur KIs", "Entfernen", "Füge mindestens eine KI hinzu.",
    "Füge mindestens zwei KIs hinzu.", "Starten", "Ungültige Versuche: %d", "Raus", "Noch kein Gebot",
    "Aktuelles Gebot", "Wie viele", "Weniger", "Mehr", "Bieten", "Nächste Runde",
    "%s wurde auf deinen Computern nicht gefunden.", "Alle Würfel zeigen", "Fortsetzen", "Pause",
    "Pausiert.", "%s denkt nach…", "Du bist dran", "Erneut versuchen", "Überspringen", "Stoppen",
    "Deine Würfel")

/**
 * Italian uses "Turno %d" for "Round %d" and "Turno successivo" for "Next round". The two keys
 * stay distinct, so both entries survive toMap.
 */
private val DICE_IT = diceList("Dadi bugiardi", "Lantern Studio · Dadi bugiardi",
    "Condividi la partita", "Giocatori", "Gli 1 valgono come qualsiasi faccia", "%s vince!", "Hai vinto!",
    "Turno %d", "Sfida", "Tu", "Nessuna risposta valida: giocato al suo posto", "Saltato: giocato al suo posto",
    "%s ha sfidato la puntata di %s: %s.", "Ce n'erano %d.", "%s perde un dado.", "%s è fuori.",
    "Eliminare questa partita?", "Elimina", "Annulla", "Indietro", "Nuova partita",
    "Nessuna partita. Tocca Nuova partita per iniziarne una.", "Non iniziata", "Tocca a %s", "Aggiungi un'IA",
    "Tu contro le IA", "Solo IA", "Rimuovi", "Aggiungi almeno un'IA.", "Aggiungi almeno due IA.", "Inizia",
    "Tentativi non validi: %d", "Fuori", "Nessuna puntata", "Puntata attuale", "Quanti", "Meno", "Più",
    "Punta", "Turno successivo", "%s non trovato sui tuoi computer.", "Mostra tutti i dadi", "Riprendi",
    "Pausa", "In pausa.", "%s sta pensando…", "Tocca a te", "Riprova", "Salta", "Ferma", "I tuoi dadi")

/**
 * "Verwijderen" is the value for both "Delete" and "Remove". That is allowed because only keys
 * must be unique. Two different English keys can map to the same Dutch text without either entry
 * being lost.
 */
private val DICE_NL = diceList("Blufdobbelen", "Lantern Studio · Blufdobbelen",
    "Spel delen", "Spelers", "Enen tellen als elk getal", "%s wint!", "Je hebt gewonnen!", "Ronde %d",
    "Uitdagen", "Jij", "Geen geldig antwoord: voor hem gespeeld", "Overgeslagen: voor hem gespeeld",
    "%s daagde het bod van %s uit: %s.", "Er waren er %d.", "%s verliest een dobbelsteen.", "%s ligt eruit.",
    "Dit spel verwijderen?", "Verwijderen", "Annuleren", "Terug", "Nieuw spel",
    "Nog geen spellen. Tik op Nieuw spel om er een te beginnen.", "Niet begonnen", "%s is aan de beurt",
    "AI toevoegen", "Jij tegen AI's", "Alleen AI's", "Verwijderen", "Voeg minstens één AI toe.",
    "Voeg minstens twee AI's toe.", "Starten", "Ongeldige pogingen: %d", "Eruit", "Nog geen bod", "Huidig bod",
    "Hoeveel", "Minder", "Meer", "Bieden", "Volgende ronde", "%s niet gevonden op je computers.",
    "Alle dobbelstenen tonen", "Hervatten", "Pauze", "Gepauzeerd.", "%s denkt na…", "Jouw beurt",
    "Opnieuw", "Overslaan", "Stoppen", "Jouw dobbelstenen")

/**
 * The arguments follow the same positional rule as every other table. "%s desafiou o lance de %s:
 * %s." keeps the three slots in the English order, and "Vez de %s" takes the single name used by
 * "%s to play".
 */
private val DICE_PT = diceList("Dados do blefe", "Lantern Studio · Dados do blefe",
    "Compartilhar a partida", "Jogadores", "Os 1 valem como qualquer face", "%s vence!", "Você venceu!",
    "Rodada %d", "Desafiar", "Você", "Sem resposta válida: jogado por ele", "Pulado: jogado por ele",
    "%s desafiou o lance de %s: %s.", "Havia %d.", "%s perde um dado.", "%s está fora.",
    "Apagar esta partida?", "Apagar", "Cancelar", "Voltar", "Nova partida",
    "Nenhuma partida ainda. Toque em Nova partida para começar.", "Não iniciada", "Vez de %s",
    "Adicionar uma IA", "Você contra IAs", "Só IAs", "Remover", "Adicione pelo menos uma IA.",
    "Adicione pelo menos duas IAs.", "Começar", "Tentativas inválidas: %d", "Fora",
    "Nenhum lance ainda", "Lance atual", "Quantos", "Menos", "Mais", "Dar lance", "Próxima rodada",
    "%s não encontrado nos seus computadores.", "Mostrar todos os dados", "Retomar", "Pausar", "Pausado.",
    "%s está pensando…", "Sua vez", "Tentar de novo", "Pular", "Parar", "Seus dados")

/**
 * "Usuń" likewise serves both "Delete" and "Remove". "Ruch: %s" moves the player name after the
 * colon but keeps a single %s, so the same one argument fills it.
 */
private val DICE_PL = diceList("Kości blefu",
    "Lantern Studio · Kości blefu", "Udostępnij grę", "Gracze",
    "Jedynki liczą się jako każda ścianka", "%s wygrywa!", "Wygrałeś!",
    "Runda %d", "Sprawdź", "Ty", "Brak poprawnej odpowiedzi: zagrano za niego",
    "Pominięto: zagrano za niego", "%s sprawdził zakład gracza %s: %s.", "Było ich %d.",
    "%s traci kość.", "%s odpada.", "Usunąć tę grę?", "Usuń", "Anuluj",
    "Wstecz", "Nowa gra", "Brak gier. Stuknij Nowa gra, aby zacząć.", "Nie rozpoczęta",
    "Ruch: %s", "Dodaj SI", "Ty kontra SI", "Tylko SI", "Usuń", "Dodaj co najmniej jedną SI.",
    "Dodaj co najmniej dwie SI.", "Start", "Niepoprawne próby: %d", "Odpadł", "Brak zakładu",
    "Obecny zakład", "Ile", "Mniej", "Więcej", "Licytuj", "Następna runda",
    "Nie znaleziono %s na twoich komputerach.", "Pokaż wszystkie kości", "Wznów", "Pauza",
    "Wstrzymano.", "%s myśli…", "Twój ruch", "Ponów", "Pomiń", "Zatrzymaj",
    "Twoje kości")

/**
 * The challenge line reads "%s, %s oyuncusunun %s teklifine itiraz etti." Its three placeholders
 * keep the challenger, bidder and bid order of the English key, so the same argument list fills
 * it.
 */
private val DICE_TR = diceList("Blöf Zarları",
    "Lantern Studio · Blöf Zarları", "Oyunu paylaş", "Oyuncular",
    "1'ler her yüz yerine sayılır", "%s kazandı!", "Kazandın!", "Tur %d",
    "İtiraz et", "Sen", "Geçerli yanıt yok: onun yerine oynandı",
    "Atlandı: onun yerine oynandı", "%s, %s oyuncusunun %s teklifine itiraz etti.",
    "%d tane vardı.", "%s bir zar kaybetti.", "%s oyun dışı.", "Bu oyun silinsin mi?",
    "Sil", "İptal", "Geri", "Yeni oyun", "Henüz oyun yok. Başlamak için Yeni oyun'a dokun.",
    "Başlamadı", "Sıra %s oyuncusunda", "Yapay zekâ ekle", "Sen ve yapay zekâlar",
    "Yalnızca yapay zekâlar", "Kaldır", "En az bir yapay zekâ ekle.",
    "En az iki yapay zekâ ekle.", "Başla", "Geçersiz denemeler: %d", "Dışarıda",
    "Henüz teklif yok", "Geçerli teklif", "Kaç tane", "Daha az", "Daha çok", "Teklif ver",
    "Sonraki tur", "%s bilgisayarlarında bulunamadı.", "Tüm zarları göster",
    "Devam et", "Duraklat", "Duraklatıldı.", "%s düşünüyor…",
    "Sıra sende", "Yeniden dene", "Atla", "Durdur", "Zarların")

// Traduce un texto al idioma del sistema; si no hay tabla o falta la
// cadena, recurre a la traducción general.
fun diceTr(text: String): String {
    // Only the language part of the default locale is used, so the region is ignored. For example,
    // both fr_FR and fr_CA yield "fr" and share the French table.
    val lang = Locale.getDefault().language
    // The result is null for any language code that diceWords does not list, for example "sv".
    val table = diceWords(lang)
    // There are two fallbacks, and both end in tr. With locale "fr", "Round %d" returns "Manche
    // %d" and tr is never called. With locale "fr", a string that is not a key, such as "Score",
    // gets null from the map and goes to tr("Score"). With locale "sv" the table is null, so the
    // safe call skips the lookup and the text also goes to tr.
    return table?.get(text) ?: tr(text)
}

/**
 * Maps a bare language code to its table. The same map instance comes back on every call, and null
 * comes back for unknown codes. Case matters, so "FR" is not matched.
 */
fun diceWords(lang: String): Map<String, String>? = when (lang) {
    "es" -> DICE_ES
    "fr" -> DICE_FR
    "de" -> DICE_DE
    "it" -> DICE_IT
    "nl" -> DICE_NL
    "pt" -> DICE_PT
    "pl" -> DICE_PL
    "tr" -> DICE_TR
    "ru" -> DICE_RU
    "ar" -> DICE_AR
    "zh" -> DICE_ZH
    "hi" -> DICE_HI
    // "in" es el código antiguo del indonesio
    "id", "in" -> DICE_ID
    "ja" -> DICE_JA
    "ko" -> DICE_KO
    "vi" -> DICE_VI
    else -> null
}

// Empareja por posición las traducciones con DICE_KEYS.
fun diceList(
    goDice: String, goDiceSub: String, shareCta: String, players: String, wildOnes: String,
    wonFmt: String, meWin: String, roundFmt: String, challenge: String, youChal: String,
    skipOut: String, skipPass: String, announceFmt: String, count: String, lostDie: String,
    elim: String, confDelBody: String, del: String, cancel: String, back: String, newGame: String,
    emptyBody: String, notStarted: String, turnFmt: String, addAi: String, youVsAi: String,
    aiOnly: String, remove: String, needOneAi: String, needTwoAi: String, start: String,
    auditFailed: String, eliminated: String, bidNone: String, bidFmt: String, qty: String,
    minus: String, plus: String, bid: String, nextRound: String, assetMissing: String,
    showAll: String, resume: String, pause: String, paused: String, aiThinking: String,
    yourTurn: String, retry: String, skipLabel: String, stopGame: String, myDice: String
): Map<String, String> = DICE_KEYS.zip(listOf(
    goDice, goDiceSub, shareCta, players, wildOnes, wonFmt, meWin, roundFmt, challenge, youChal,
    skipOut, skipPass, announceFmt, count, lostDie, elim, confDelBody, del, cancel, back, newGame,
    emptyBody, notStarted, turnFmt, addAi, youVsAi, aiOnly, remove, needOneAi, needTwoAi, start,
    auditFailed, eliminated, bidNone, bidFmt, qty, minus, plus, bid, nextRound, assetMissing,
    showAll, resume, pause, paused, aiThinking, yourTurn, retry, skipLabel, stopGame, myDice
)).toMap()
