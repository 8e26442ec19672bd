// Stand-in for the base framework (kd.tmc.fbp), written from the project's calls.
package kd.tmc.fbp.formplugin.list;

/** Base of the list plug-ins of the product's bills (the common list behaviour of AbstractTmcListPlugin). */
public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
