// Stands in for the system job scheduler: keeps enqueued work and runs it through the service's own job engine.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.JobSchedulerImpl;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = JobSchedulerImpl.class, isInAndroidSdk = false)
public class StandInJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static because JobIntentService caches the first scheduler it sees across tests; Robolectric
     * does not reset shadows added through robolectric.properties, so tests call reset().
     */
    private static final Map<Integer, JobInfo> sJobs = new LinkedHashMap<>();
    private static final Map<Integer, ArrayDeque<JobWorkItem>> sWork = new HashMap<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        if (result == JobScheduler.RESULT_SUCCESS) {
            sJobs.put(job.getId(), job);
            sWork.computeIfAbsent(job.getId(), k -> new ArrayDeque<>()).add(work);
        }
        return result;
    }

    public static void reset() {
        sJobs.clear();
        sWork.clear();
    }

    /** Starts each pending job's service and hands it the kept work items until none is left. */
    public static void runPendingWork() throws Exception {
        // The job engine's processor is an AsyncTask: run it on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (JobInfo job : new ArrayList<>(sJobs.values())) {
            sJobs.remove(job.getId());
            ArrayDeque<JobWorkItem> items = sWork.remove(job.getId());
            Service service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                    .asSubclass(Service.class)).create().get();
            IJobService engine = IJobService.Stub.asInterface(
                    service.onBind(new Intent().setComponent(job.getService())));
            engine.startJob(new JobParameters(new Callback(items), null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(),
                    false, false, false, null, null, null));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The scheduler's side of a running job: hands out work, accepts completion. */
    private static class Callback extends IJobCallback.Stub {
        private final ArrayDeque<JobWorkItem> mItems;

        Callback(ArrayDeque<JobWorkItem> items) {
            mItems = items;
        }

        @Override
        public JobWorkItem dequeueWork(int jobId) {
            return mItems.poll();
        }

        @Override
        public boolean completeWork(int jobId, int workId) {
            return true;
        }

        @Override
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
        }

        @Override
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {
        }

        @Override
        public void jobFinished(int jobId, boolean reschedule) {
        }

        @Override
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
        }

        @Override
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {
        }

        @Override
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {
        }

        @Override
        public void setNotification(int jobId, int id, Notification notification, int policy) {
        }
    }
}
