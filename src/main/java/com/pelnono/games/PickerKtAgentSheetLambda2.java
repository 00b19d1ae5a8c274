package com.pelnono.games;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.material3.DividerKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class PickerKtAgentSheetLambda2 implements Function3 {
    final Agent picked;
    final Function1<Agent, Unit> onPick;
    final List<Agent> shown;

    PickerKtAgentSheetLambda2(List<Agent> shown, Agent picked, Function1<? super Agent, Unit> onPick) {
        this.shown = shown;
        this.picked = picked;
        this.onPick = (Function1<Agent, Unit>) onPick;
    }

    @Override
    public Object invoke(Object obj, Object obj2, Object obj3) {
        invoke((ColumnScope) obj, (Composer) obj2, ((Number) obj3).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C*72@5018L13,72@4980L51:Picker.kt#828xv7");
        if (((changed & 17) ^ 16) != 0 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1739458711, changed, -1,
                        "com.pelnono.games.AgentSheet.<anonymous>.<anonymous>.<anonymous> (Picker.kt:69)");
            }
            final Agent picked = this.picked;
            List<Agent> agents = this.shown;
            Function1<Agent, Unit> function1 = this.onPick;
            int index = 0;
            // An empty list draws no rows and no dividers.
            for (Agent a : agents) {
                int next = index + 1;
                // This guards the running index against wrapping past Int.MAX_VALUE.
                // throwIndexOverflow throws instead of letting it go negative.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                // The optional divider sits in its own replace group, so rows with and without it
                // keep the same group structure.
                composer.startReplaceGroup(-827397982);
                ComposerKt.sourceInformation(composer, "70@4824L11,70@4784L63");
                // Divider between rows, not before the first one
                if (index > 0) {
                    DividerKt.HorizontalDivider_9IZ8Weo(null, 0.0f,
                            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable)
                            .getBackground_0d7_KjU(), composer, 0, 3);
                }
                composer.endReplaceGroup();
                String str = a.getName();
                // Rows are matched by equals, not identity, so an Agent equal to picked is ticked
                // even if it is another instance.
                boolean z = Intrinsics.areEqual(a, picked);
                composer.startReplaceGroup(1031828740);
                ComposerKt.sourceInformation(composer, "CC(remember):Picker.kt#9igjgp");
                // Both the handler and this row's agent are keys. If the list changed, a lambda
                // reused by position would otherwise pick the old agent.
                boolean invalid = composer.changed(function1) | composer.changedInstance(a);
                Object remembered = composer.rememberedValue();
                if (invalid || remembered == Composer.Companion.getEmpty()) {
                    remembered = (Function0<Unit>) () -> {
                        function1.invoke(a);
                        return Unit.INSTANCE;
                    };
                    composer.updateRememberedValue(remembered);
                }
                Function0<Unit> onClick = (Function0<Unit>) remembered;
                composer.endReplaceGroup();
                PickerKt.TickRow(str, false, 0L, z, null, null, onClick, composer, 0, 54);
                index = next;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
