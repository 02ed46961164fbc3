-- The prepay package: a screen with a title, and a left soft key that ends this task through sys.exit
-- (the client then logs in again; the hall starts once the server stops asking to prepay).
local win = gui.createWindow(gui.getWidth(), gui.getHeight())
win.setListener('PAINT', function(self, g)
  g.setColor(0xFFFFFF)
  g.fillRect(0, 0, win.getWidth(), win.getHeight())
  g.setColor(0x000000)
  g.drawString('Prepay', win.getWidth() / 2, 10, 17)
end)
win.addCmd({'Done', 0})
win.setListener('COMMAND_EVENT', function(self, cmd) sys.exit() end)
gui.addWindow(win)
