/*
 * Stands in for the Baidu Mobile Statistics SDK (com.baidu.mobstat): the device id's memory cache,
 * written from what app.device.id.CuidManager calls.
 */
package com.baidu.mobstat;

/** The device id records last loaded or stored: the provider's and the file's. */
public class bl {
    volatile bw.a_2 record;
    volatile br fileRecord;
}
