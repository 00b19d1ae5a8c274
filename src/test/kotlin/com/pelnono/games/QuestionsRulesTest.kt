/*
 * Checks the plain-text parsers that 20 Questions uses on agents' replies against fixed strings,
 * with no network. The parsers read an answer word, a question or guess with its reason, and the
 * secret. Two more checks decide whether a question can be answered yes or no, and whether two
 * names mean the same thing.
 */
package com.pelnono.games

import com.pelnono.games.Questions.Answer
import com.pelnono.games.Questions.Ask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionsRulesTest {
    @Test fun answersAreReadLeftToRightAndTheLaterAnswerWinsATie() {
        // Bold markers around the answer are skipped, and the later words don't change it.
        assertEquals(Answer.YES, Questions.parseAnswer("**Yes.** Though no one would call it small."))
        assertEquals(Answer.NO, Questions.parseAnswer("No, not yesterday."))
        // "No idea" and "No" start at the same place; that tie goes to DONT_KNOW.
        assertEquals(Answer.DONT_KNOW, Questions.parseAnswer("No idea, sorry."))
        // The typographic apostrophe must match too.
        assertEquals(Answer.DONT_KNOW, Questions.parseAnswer("I don’t know"))
        // The answer that starts first wins, so the trailing "yes" is ignored.
        assertEquals(Answer.SOMETIMES, Questions.parseAnswer("Sometimes, yes."))
        assertNull(Questions.parseAnswer("Perhaps"))
    }

    @Test fun asksAreAQuestionOrAGuessWithTheirReason() {
        // A preface line, the list dash, the bold markers and the "Q:" label are all dropped; the
        // reason follows " - ".
        assertEquals(Ask("Does it fly?", false, "narrows it down"), Questions.parseAsk("Thinking…\n- **Q:** Does it fly? - narrows it down"))
        // A numbered "Question N:" label also counts, and the question mark is not required.
        assertEquals(Ask("Is it red", false, "colour"), Questions.parseAsk("Question 4: Is it red - colour"))
        // The GUESS label sets the guess flag, and the quotes and final full stop are stripped. An
        // em dash separates the reason as well as a hyphen.
        assertEquals(Ask("T-Rex", true, "big and extinct"), Questions.parseAsk("GUESS: \"T-Rex.\" — big and extinct"))
        assertNull(Questions.parseAsk("I think it is a cat."))
    }

    @Test fun theFirstSecretLineDecidesElseOneShortLine() {
        // Only the first SECRET line counts; its bold markers and " - tall" reason are cut off.
        assertEquals("Giraffe", Questions.parseSecret("Sure!\nSECRET: **Giraffe** - tall\nSECRET: Lion"))
        assertEquals("Eiffel Tower", Questions.parseSecret("secret: \"Eiffel Tower\" (in Paris)"))
        // Without a SECRET label, a reply of one short line is taken as the secret, minus its full
        // stop.
        assertEquals("Polar bear", Questions.parseSecret("Polar bear."))
        assertNull(Questions.parseSecret("I have picked one, but I won't say."))
        // Two unlabelled lines are ambiguous, so no secret is read.
        assertNull(Questions.parseSecret("Lion\nTiger"))
    }

    @Test fun yesNoQuestionsAreNoWhQuestionsOrChoices() {
        assertTrue(Questions.isYesNo("Is it alive?"))
        assertFalse(Questions.isYesNo("What's it made of?"))
        // A choice joined by "or" can't be answered yes or no.
        assertFalse(Questions.isYesNo("Is it red or blue?"))
        // "or not" and "either … or" still leave a yes/no question.
        assertTrue(Questions.isYesNo("Is it bigger than a car or not?"))
        assertTrue(Questions.isYesNo("Is it either a cat or a dog?"))
        assertFalse(Questions.isYesNo("  "))
    }

    @Test fun sameThingIgnoresArticlesPluralsAndSpacingButNotAPart() {
        assertTrue(Questions.sameThing("The Strawberries!", "a strawberry"))
        assertTrue(Questions.sameThing("boxes", "box"))
        assertTrue(Questions.sameThing("sea-horse", "seahorse"))
        // Extra words make a different thing: only articles, plurals, case, punctuation and
        // hyphens are ignored.
        assertFalse(Questions.sameThing("elephant", "african elephant"))
    }
}
