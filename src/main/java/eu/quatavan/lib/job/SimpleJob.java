package eu.quatavan.lib.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

/** Default base job: persistent, requires network and retries with exponential backoff */
public abstract class SimpleJob extends Job {

  protected SimpleJob() {
    // Priority 1, needs network, and persisted so the job survives a process restart.
    super(new Params(1).requireNetwork().persist());
  }

  @Override public void onAdded() {
    /* Nothing needed here */
  }

  @Override protected void onCancel(int cancelReason, Throwable throwable) {
    /* Nothing needed here */
  }

  /**
   * Every throwable leads to a retry; the delay grows with runCount from a 1000 ms base.
   */
  @Override protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
    return RetryConstraint.createExponentialBackoff(runCount, 1000);
  }

}
