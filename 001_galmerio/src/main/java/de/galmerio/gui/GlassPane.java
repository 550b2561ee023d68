/*
 * Provides a transparent panel that swallows user input. Registering itself as mouse listener,
 * even with empty handlers, makes Swing deliver mouse events here instead of to components
 * beneath. Key events are consumed, and because the panel is a focus cycle root whose traversal
 * policy always returns the panel, focus cannot move off it.
 */
package de.galmerio.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class GlassPane extends JPanel implements MouseListener, KeyListener { 
  private static final long serialVersionUID = -6386560349567130515L;
  
  public GlassPane() {
    addMouseListener(this);
    addKeyListener(this);
    setOpaque(false);

    setFocusable(true);
    setFocusCycleRoot(true);    
    setFocusTraversalPolicy(new GlassPaneFocusTraversalPolicy(this));
  }

  /**
   * Left empty, so neither the panel nor any child is drawn.
   */
  public void paint(Graphics g) {
  
  }
  public void mouseClicked(MouseEvent ev) {
  }
  public void mouseEntered(MouseEvent ev) {
  }
  public void mouseExited(MouseEvent ev) {
  }
  public void mousePressed(MouseEvent ev) {
  }
  public void mouseReleased(MouseEvent ev) {
  }

  public void keyPressed(KeyEvent ev) {
    ev.consume();
  }
  public void keyReleased(KeyEvent ev) {
    ev.consume();
  }
  public void keyTyped(KeyEvent ev) {
    ev.consume();
  }   

    
  /**
   * Each method returns the panel itself, so Tab traversal and default focus both land on the
   * panel.
   */
  class GlassPaneFocusTraversalPolicy extends FocusTraversalPolicy {
    private JPanel glassPane = null;
    public GlassPaneFocusTraversalPolicy(JPanel pane) {
      glassPane = pane;
    }
    
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent){
      return glassPane; 
    }
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent){
      return glassPane; 
    }
    public Component getDefaultComponent(Container focusCycleRoot) {
      return glassPane; 
    }
    public Component getLastComponent(Container focusCycleRoot){
      return glassPane; 
    }
    public Component getFirstComponent(Container focusCycleRoot){
      return glassPane; 
    }
     
  }    
}
