/*
 * Holds one list of strings behind a getter and setter. The list starts null and is stored and
 * returned by reference.
 */
package com.torrodor.dsbsvr.model.switchprobe;

import java.util.List;

public class SwitchIntravueInfo {

  private List<String> knownTopParents;

  public List<String> getKnownTopParents() {
    return knownTopParents;
  }

  public void setKnownTopParents(List<String> knownTopParents) {
    this.knownTopParents = knownTopParents;
  }
}
