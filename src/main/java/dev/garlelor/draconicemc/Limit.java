package dev.garlelor.draconicemc;

/** Caps a scan by a number of work steps and a wall-clock deadline. */
final class Limit {
    private final long deadline;
    private long work;

    Limit(int seconds) {
        // Uses nanoTime so clock changes do not move the deadline; seconds is at most 60 after
        // Settings validation.
        deadline = System.nanoTime() + seconds * 1_000_000_000L;
    }

    void check() {
        // Throws on the 20,000,001st call or once the deadline passes, whichever comes first.
        if (++work > 20_000_000L || System.nanoTime() > deadline) {
            throw new IllegalStateException("Scan budget exhausted; no additions submitted");
        }
    }
}
