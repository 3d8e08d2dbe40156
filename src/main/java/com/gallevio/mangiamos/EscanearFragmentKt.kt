package com.gallevio.mangiamos

/**
 * Argument keys declared for this file; nothing shown here reads them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
