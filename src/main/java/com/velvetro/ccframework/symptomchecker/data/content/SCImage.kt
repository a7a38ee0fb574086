package com.velvetro.ccframework.symptomchecker.data.content

/**
 * An image of a topic shown in an image list; imageref names cc/<lang>/sc/img/<imageref>.png.
 */
class SCImage(val imageref: String?)
