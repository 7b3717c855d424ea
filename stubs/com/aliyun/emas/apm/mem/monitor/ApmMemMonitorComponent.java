/*
 * Stand-in for Aliyun EMAS APM (com.aliyun.emas.apm); see README. A component that ApmOptions names.
 */
package com.aliyun.emas.apm.mem.monitor;

public class ApmMemMonitorComponent {
}
