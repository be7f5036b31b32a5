/*
 * Carries a snapshot of world statistics as an immutable record: float and double timing values,
 * long running totals, int counts, a nested record of command counters and a name prefix string.
 */
package io.github.meltevan.flecs;

public record WorldInfo(
        long lastComponentId,
        float deltaTimeRaw,
        float deltaTime,
        float timeScale,
        float targetFps,
        float frameTimeTotal,
        float systemTimeTotal,
        float emitTimeTotal,
        float mergeTimeTotal,
        float rematchTimeTotal,
        double worldTimeTotal,
        double worldTimeTotalRaw,
        long frameCountTotal,
        long mergeCountTotal,
        long evalCompMonitorsTotal,
        long rematchCountTotal,
        long idCreateTotal,
        long idDeleteTotal,
        long tableCreateTotal,
        long tableDeleteTotal,
        long pipelineBuildCountTotal,
        long systemsRanTotal,
        long observersRanTotal,
        long queriesRanTotal,
        int tagIdCount,
        int componentIdCount,
        int pairIdCount,
        int tableCount,
        int creationTime,
        CommandStats cmd,
        String namePrefix
) {
    /**
     * Groups twelve long command counters so the outer record holds them as one cmd component;
     * both records are positional, so constructor arguments must follow the declared order
     * exactly.
     */
    public record CommandStats(
            long addCount,
            long removeCount,
            long deleteCount,
            long clearCount,
            long setCount,
            long ensureCount,
            long modifiedCount,
            long discardCount,
            long eventCount,
            long otherCount,
            long batchedEntityCount,
            long batchedCommandCount
    ) {
    }
}
