/*
 * Builds SourceViewers with the text font, an optional line-number ruler and colouring from a
 * single rule. The XML and JSON factories differ only in the rule they pass. makeSourceViewer
 * wires that rule through a rule-based scanner into a presentation reconciler for the default
 * content type, and attaches an empty Document last.
 */
package io.toro.coder.ui.control;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes source viewers, each with an empty document: XML colours its tags, JSON its strings.
 */
public final class SourceViewerFactory {

    private SourceViewerFactory() {
    }

    public static SourceViewer makeXMLSourceViewer(Composite parent, boolean showLineNumbers, int styles) {
        // A multi-line rule colours everything from '<' to the next '>' dark blue, so a tag broken
        // over several lines stays coloured.
        return makeSourceViewer(parent, showLineNumbers, styles,
                new MultiLineRule("<", ">", token(parent, SWT.COLOR_DARK_BLUE)));
    }

    public static SourceViewer makeJSONSourceViewer(Composite parent, boolean showLineNumbers, int styles) {
        // Backslash is the escape character, so in "a\"b" the escaped quote does not close the
        // string.
        return makeSourceViewer(parent, showLineNumbers, styles,
                new SingleLineRule("\"", "\"", token(parent, SWT.COLOR_DARK_GREEN), '\\'));
    }

    private static SourceViewer makeSourceViewer(Composite parent, boolean showLineNumbers, int styles, IRule rule) {
        // With a null ruler the viewer has no vertical ruler at all.
        CompositeRuler ruler = null;
        if (showLineNumbers) {
            ruler = new CompositeRuler();
            // The line-number column goes at index 0, the ruler's leftmost place.
            ruler.addDecorator(0, new LineNumberRulerColumn());
        }
        SourceViewer sourceViewer = new SourceViewer(parent, ruler, styles);
        sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        // Editability follows the READ_ONLY bit. SWT.BORDER | SWT.READ_ONLY gives a read-only
        // viewer, while SWT.BORDER alone gives an editable one.
        sourceViewer.setEditable((styles & SWT.READ_ONLY) == 0);

        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setRules(new IRule[] { rule });
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        PresentationReconciler reconciler = new PresentationReconciler();
        // One scanner-backed instance serves as both damager and repairer. Registering it for the
        // default content type covers all text, since the document gets no partitioner.
        reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        // The reconciler is installed before the document is set, so it is already listening when
        // that first input arrives.
        reconciler.install(sourceViewer);

        sourceViewer.setDocument(new Document());
        return sourceViewer;
    }

    private static Token token(Composite parent, int color) {
        // System colours belong to the display, so these tokens need no disposal.
        return new Token(new TextAttribute(parent.getDisplay().getSystemColor(color)));
    }
}
