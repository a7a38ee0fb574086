package com.velvetro.acframework.json

/**
 * Methods marked by this annotation are ignored when mapping to JSON.
 */
annotation class JsonIgnore
