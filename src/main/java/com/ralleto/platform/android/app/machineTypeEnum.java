/*
 * Distinguishes two machine types, Android and iOS, as enum constants.
 */
package com.ralleto.platform.android.app;

enum machineTypeEnum
{
	Android,
	iOS
}
