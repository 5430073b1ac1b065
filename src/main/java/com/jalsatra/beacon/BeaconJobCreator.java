/*
 * Job creator that returns null for every tag, building no job.
 */
package com.jalsatra.beacon;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class BeaconJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        return null;
    }
}
