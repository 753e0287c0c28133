/*
 * Stand-in for the camera driver's application framework library (subsystem "AppFW"): what it
 * exports to the cameras' stand-in.
 */
#ifndef APPFW_H
#define APPFW_H

/* Wall-clock time in microseconds since the epoch. */
long long appfw_micro_time(void);

#endif
