package com.yandex.metrica.rtm.client;

/**
 * Stand-in for the analytics library's service reporter type, which no registry here serves: the
 * interface that MetricaReporter implements, with the parameters type its constructor takes.
 */
public interface IServiceReporter {
    /** The parameters a reporter is created with. */
    class ReporterParams {
    }
}
