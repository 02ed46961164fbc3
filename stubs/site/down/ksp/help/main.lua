-- The help package: a screen with a title, and a right soft key that ends this task through sys.exit and
-- returns to the login screen (sys.setParentTask), which starts this package for its Help (task parameter
-- type=help) and its About (type=about).
local title = 'Help'
if sys.getParam('type') == 'about' then
  title = 'About'
end
local win = gui.createWindow(gui.getWidth(), gui.getHeight())
win.setListener('PAINT', function(self, g)
  g.setColor(0xFFFFFF)
  g.fillRect(0, 0, win.getWidth(), win.getHeight())
  g.setColor(0x000000)
  g.drawString(title, win.getWidth() / 2, 10, 17)
end)
win.addCmd({'Back', 1})
win.setListener('COMMAND_EVENT', function(self, cmd)
  sys.setParentTask('login')
  sys.exit()
end)
gui.addWindow(win)
