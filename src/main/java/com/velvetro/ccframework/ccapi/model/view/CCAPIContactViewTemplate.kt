package com.velvetro.ccframework.ccapi.model.view

/**
 * How a contact card is shown (cc/<lang>/contactView/<id>.json): the labelled fields and the
 * buttons. "{{key}}" in a field value or a button is replaced by the contact's value of that key,
 * e.g. {"label": "Phone", "value": "{{office_phone}}"}.
 */
class CCAPIContactViewTemplate {
    var fields: List<CCAPIContactViewModel.Field>? = null
    var buttons: List<CCAPIElement>? = null
}
