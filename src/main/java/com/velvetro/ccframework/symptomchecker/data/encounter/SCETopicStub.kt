package com.velvetro.ccframework.symptomchecker.data.encounter

/**
 * A topic the user has viewed in this encounter; type is "symptom" or "specialtopic".
 */
class SCETopicStub(val id: String, val title: String, val type: String)
