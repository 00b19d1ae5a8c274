package com.pelnono.games

import android.content.Context

/** The agents, as [Kind]s, together with the loader's message. */
suspend fun loadAgents(ctx: Context): Pair<List<Kind>, String> = Agents.load(ctx)
