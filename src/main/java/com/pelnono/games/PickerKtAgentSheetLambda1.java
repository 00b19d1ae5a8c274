package com.pelnono.games;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

final class PickerKtAgentSheetLambda1 implements Function3 {
    final Agent picked;
    final Function0<Unit> onYou;

    PickerKtAgentSheetLambda1(Agent picked, Function0<Unit> onYou) {
        this.picked = picked;
        this.onYou = onYou;
    }

    @Override
    public Object invoke(Object obj, Object obj2, Object obj3) {
        invoke((ColumnScope) obj, (Composer) obj2, ((Number) obj3).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C47@2784L11,47@2744L51:Picker.kt#828xv7");
        // The body runs unless the changed flags allow skipping and the composer is skipping. In
        // that case skipToGroupEnd keeps the previous output.
        if (((changed & 17) ^ 16) != 0 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1440076494, changed, -1,
                        "com.pelnono.games.AgentSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Picker.kt:47)");
            }
            String str = "You";
            long j = 0;
            // Keep the click handler across recompositions while onYou stays the same
            composer.startReplaceGroup(1031757250);
            ComposerKt.sourceInformation(composer, "CC(remember):Picker.kt#9igjgp");
            boolean invalid = composer.changed(this.onYou);
            Function0<Unit> click = this.onYou;
            Object remembered = composer.rememberedValue();
            // The click lambda is rebuilt only when onYou has changed or nothing is stored yet, so
            // TickRow gets the same callback instance between recompositions.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = (Function0<Unit>) () -> {
                    click.invoke();
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(remembered);
            }
            Function0<Unit> onClick = (Function0<Unit>) remembered;
            composer.endReplaceGroup();
            // The "You" row is ticked exactly when no agent is picked, so it reads as the "none"
            // choice.
            PickerKt.TickRow(str, false, j, this.picked == null, null, null, onClick, composer, 6, 54);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
