/*
 * Enumerates eight fixed layout constants and one custom layout option.
 */
package com.ralleto.platform.android.app;

enum iosLayoutEnum
{
	eLayout_2X3,
	eLayout_3X5,
	eLayout_4X6,
	eLayout_5X8,
	eLayout_2X2,
	eLayout_1X3,
	eLayout_1X2,
	eLayout_1X1,
	eLayout_Custom
}
