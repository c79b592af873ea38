// Stand-in for the com.firebase.jobdispatcher library (it needs Google Play services): a job description, made with dispatcher.newJobBuilder().
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;
    final Bundle extras;

    private Job(Builder b) {
        this.service = b.service;
        this.tag = b.tag;
        this.recurring = b.recurring;
        this.trigger = b.trigger;
        this.extras = b.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private Trigger trigger = Trigger.executionWindow(0, 0);
        private Bundle extras = new Bundle();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras != null ? extras : new Bundle();
            return this;
        }

        /** Accepted only: scheduling a tag always replaces its earlier schedule. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        /** Accepted only (see Lifetime). */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        /** Accepted only (see RetryStrategy). */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        /** Accepted only (see Constraint). */
        public Builder setConstraints(int... constraints) {
            return this;
        }

        /**
         * Unlike the library, whose build validates the job and throws when the service or tag is
         * missing, this stub builds any job; schedule then returns its bad-job result instead.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
