/*
 * Supplies the framework job scheduler service with the JobManager held by the IocApplication
 * singleton.
 */
package eu.quatavan.lib.job;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

import eu.quatavan.base.IocApplication;

public class JobService extends FrameworkJobSchedulerService {

  @Override protected JobManager getJobManager() {
    return IocApplication.getInstance().getJobManager();
  }

}
