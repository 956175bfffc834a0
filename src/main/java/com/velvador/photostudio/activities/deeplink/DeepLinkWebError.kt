/*
 * A Throwable carrying web combo builder data, with no message of its own.
 */
package com.velvador.photostudio.activities.deeplink

import com.velvador.photostudio.utils.web.WebComboBuilderUtils

class DeepLinkWebError(val data: WebComboBuilderUtils.Data) : Throwable()
