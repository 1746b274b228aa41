package com.ibm.wdt.install.ui.wizards;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;

/**
 * A page of the install wizard, holding the state that the wizard's pages share.
 */
public abstract class AbstractWizardPage extends WizardPage {

    /**
     * All pages get the same map, so a value one page puts is seen by the others.
     */
    protected Map<String, Object> map;

    protected AbstractWizardPage(String pageName, String title, Map<String, Object> map) {
        super(pageName, title, null);
        this.map = map;
    }
}
