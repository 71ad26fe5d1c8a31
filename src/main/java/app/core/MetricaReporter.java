/*
 * Implements IServiceReporter with a constructor that ignores its ReporterParams and keeps no
 * state.
 */
package app.core;

import androidx.annotation.NonNull;

import com.yandex.metrica.rtm.client.IServiceReporter;

public class MetricaReporter implements IServiceReporter {
    public MetricaReporter(@NonNull final ReporterParams reporterParams) {
        //do nothing
    }
}
