package com.pelnono.suite

import com.pelnono.games.diceTr
import com.pelnono.games.pokerTr
import com.pelnono.games.questionsTr
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Words picks its book once, from the default locale, when it is first used. Robolectric sets that
 * locale from the qualifiers before each test, but keeps one class loader (so one Words) per
 * sandbox, shared by every test class of the same configuration. So each language names a package
 * of its own in instrumentedPackages (none exists): that gives it a sandbox, and a Words, of its own.
 */
@RunWith(Enclosed::class)
class WordsTest {

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "de", instrumentedPackages = ["words.de"])
    class InGerman {
        @Test
        fun textsTablesAndSentencesComeInGerman() {
            assertEquals("Neues Spiel", tr("New game"))
            assertEquals("Partie aufgeben?", tr("Resign the game?"))
            assertEquals("Alle Würfel zeigen", diceTr("Show all dice"))
            assertEquals("20 Fragen", questionsTr("20 Questions"))
            assertEquals("Aussteigen", pokerTr("Fold"))
            // Not in the games' own tables: handed on to tr.
            assertEquals("Würfel", diceTr("Dice"))
            assertEquals("Agent wählen", questionsTr("Pick an agent"))
            assertEquals("Studio-PC hatte ein Problem. Versuch es noch einmal.", plainly(HttpProblem(503), "Studio-PC"))
            assertEquals("Claude hat nach 3 Versuchen keinen gültigen Zug geliefert.",
                String.format(tr("%s didn't give a legal move after %d tries."), "Claude", 3))
        }

        @Test
        fun everyBookHasEveryTextWithItsPlaceholdersInOrder() {
            val books = listOf(Japanese.words, Korean.words, Chinese.words, French.words, Spanish.words,
                Italian.words, Portuguese.words, Dutch.words, Arabic.words, Hindi.words, Indonesian.words,
                Polish.words, Russian.words, Turkish.words, Vietnamese.words)
            val marks = { s: String -> Regex("%[sd]").findAll(s).map { it.value }.toList() }
            for (book in books) {
                assertEquals(German.words.keys, book.keys)
                book.forEach { (english, said) -> assertEquals(said, marks(english), marks(said)) }
            }
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "ar", instrumentedPackages = ["words.ar"])
    class InArabic {
        @Test
        fun rightToLeftTextsKeepTheirNames() {
            assertEquals("إلغاء", tr("Cancel"))
            assertEquals("في انتظار انضمام sam@example.com",
                String.format(tr("Waiting for %s to join"), "sam@example.com"))
            assertEquals("إظهار كل النرد", diceTr("Show all dice"))
            assertEquals("الفئة", questionsTr("Category"))
            assertEquals("انسحب", pokerTr("Fold"))
            // "the computer" is translated too before it fills the sentence.
            assertEquals("لم يجد الحاسوب ذلك.", plainly(HttpProblem(404)))
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "sw", instrumentedPackages = ["words.sw"])
    class InSwahili {
        @Test
        fun aLanguageWithNoBookGetsTheEnglish() {
            assertEquals("New game", tr("New game"))
            assertEquals("Show all dice", diceTr("Show all dice"))
            assertEquals("the computer couldn't find that.", plainly(HttpProblem(404)))
        }
    }
}
