/*
 * A select field's name, which SelectFieldCollection matches ignoring case.
 */
package kd.bos.olapServer.selects

interface ISelectField {
    val name: String
}
