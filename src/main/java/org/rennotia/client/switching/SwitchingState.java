package org.rennotia.client.switching;

import java.util.Objects;

/**
 * Switching States
 */
public class SwitchingState {

    /**
     * The only field, and the only thing equals compares.
     */
    final Mode mode;

    private SwitchingState() {
        // This is used when state is not known
        mode = Mode.Unknown;
    }

    private SwitchingState(Mode mode) {
        this.mode = mode;
    }

    public enum Mode {
        Unknown,
        MultiDC,
        SingleDC
    }

    /**
     * Two states are equal when their modes match. This includes two null modes, which a builder
     * used without mode() produces. hashCode follows the mode too.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SwitchingState)) {
            return false;
        }
        SwitchingState other = (SwitchingState) obj;
        return mode == other.mode;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mode);
    }

    public static SwitchingStateBuilder builder() {
        return new SwitchingStateBuilder();
    }

    public Mode getMode() {
        return this.mode;
    }

    public static class SwitchingStateBuilder {
        private Mode mode;

        SwitchingStateBuilder() {
        }

        public SwitchingStateBuilder mode(final Mode mode) {
            this.mode = mode;
            return this;
        }

        public SwitchingState build() {
            // Building without calling mode() gives a null mode, not Unknown.
            return new SwitchingState(mode);
        }

        public String toString() {
            return "SwitchingState.SwitchingStateBuilder(mode=" + this.mode + ")";
        }
    }
}
