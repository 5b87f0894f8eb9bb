/*
 * Callback that receives one queued scale status entry as a power notification.
 */
package com.zebra.jpos.service.scale;

interface ScaleStatusEventSink {
  
  void PowerNotificationEventHandler(ScaleStatusEventQueueEntry StatusEvent);
}
