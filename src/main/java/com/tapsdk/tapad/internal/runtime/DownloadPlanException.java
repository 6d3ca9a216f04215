package com.tapsdk.tapad.internal.runtime;

/** A download execution plan of a version this host does not run. */
final class DownloadPlanException extends Exception {
}
